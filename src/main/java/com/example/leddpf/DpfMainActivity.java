/*
 * Runs the phone-side control screen for an LED display that is driven through the native methods
 * declared below. Settings are loaded from SharedPreferences first, then the main grid is built
 * with one tile per animation file the device reports. A Handler-driven poll (FileCountPoll)
 * watches the device's file count to detect the link and to confirm deletions. Adding a file runs
 * TCPRW on a background thread, which streams the chosen .dat file over TCP and reports progress
 * and results back to the UI thread as Handler message codes. Settings are saved again when the
 * back key leaves the settings panel or exits the app.
 */
package com.example.leddpf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hosts both the main grid panel and the settings panel in one window by swapping content views,
 * and acts as the listener for both seek bars on the settings panel.
 */
public class DpfMainActivity extends Activity implements OnSeekBarChangeListener {
	private static final int MENU_MAIN    = 0;
	private static final int MENU_DOODLE  = 1;
	private static final int MENU_SETTING = 2;
	private static final int MENU_CONFIG  = 3;
	private static final int MENU_WLAN  = 4;
	
	/**
	 * Starts at a value that matches none of the MENU_ constants, so the first call to show the
	 * settings panel is not skipped by its "already shown" check.
	 */
	int panel =5;
	
	/**
	 * The six colour orders offered in the spinner; rgb_sel is an index into this array, and
	 * ReadData resets any stored index of 6 or more to 0.
	 */
	String []sl_rgb={"RGB","RBG","GRB","GBR","BRG","BGR"};
	private ArrayAdapter<String> aa_rgb,aa_scu;
	
	private GridView mWorkspace;
	private Spinner sp_lang;
	private Spinner spinner_rgb,spin_scu;
	private Button btEditSculpt;
	private ImageButton setting_btnButton;
	TextView tv_title;  
	private ProgressDialog progressDialog;
	List<String> spinnerSculpt;
	
	/**
	 * Implemented in native-lib, loaded in the static block below. The activity treats a
	 * GetDatFileNum result from 1 to 100 as a connected device with that many files.
	 */
	public native int GetIP();
	public native void CreateReceiveThread();
    public native void SetThreadEnd();
	public native int  GetDatFileNum();
	public native void CheckSendResult();
	public native void SetFile(int num1);
	public native void SetActName(byte [] actName, int len);
	/**
	 * Called again after every settings change, passing single_voice as a bit mask (bit 0 from
	 * checkBox1, bit 1 from voiceControl) and r_size as byteNum.
	 */
	public native void SetSpeedBright(byte sp,byte br,byte sPerV, int r_size);
	public native void DeleteFile(int datIndex);
	public native String GetActName(int datIndex);
    static {
        System.loadLibrary("native-lib");
    }
    
	ArrayList<HashMap <String , Object>> lstImageItem;
	Context mContext;
	String filePath=null;
	
	/**
	 * One stored image path per grid slot, indexed by position and persisted as IconPath0 to
	 * IconPath99; null means the tile uses the default drawable.
	 */
	String [] iconPath=new String[100];
	EditText eWid,eHei;
	TextView textSpeed,textBright;
	SeekBar seekbarSpeed,seekbarBright;
	SimpleAdapter saImageItems;
	/**
	 * Panel size in pixels; byteNum is kept at wid*hei*3, so a 16x16 panel gives 768.
	 */
	int wid,hei;
	int rgb_sel=0,scu_sel=0;
	CheckBox chk,voiceChk;
	ImageView lineImage;
	byte language=0;
	private static String[] PERMISSIONS_STORAGE = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static int REQUEST_PERMISSION_CODE = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		mContext = this;
		// Must run first, because the language check and the grid built by showPanel read datNum,
		// iconPath and language.
		ReadData();
		
		// Storage permissions are requested at run time only on API levels above 21.
		if (Build.VERSION.SDK_INT > 21) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
			}
		}
		
		// A stored language of 0 means none was saved yet, so one is derived from the system
		// locale: a locale string such as "zh_CN" starts with "zh" and gives 1; anything else
		// gives 3. The result is saved immediately.
		if (language == 0)
		{
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			String lang = config.locale.toString().substring(0, 2);
			if (lang.equals("zh"))
				language = 1;
			else
				language = 3;
			SharedPreferences set = this.getSharedPreferences("H806SB", MODE_PRIVATE);
			set.edit().putInt("Language", language).apply();
		}
		// Sets the resource locale before any layout is inflated, so every string and layout
		// lookup uses the chosen language.
		switchLanguage(language);
		
		//使用自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// showPanel calls setContentView, so the custom title feature must be requested before
		// it, and setFeatureInt and the title lookups must come after it.
		showPanel(MENU_MAIN);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar_lamps);
		tv_title = (TextView) findViewById(R.id.tv_title);
		setting_btnButton = (ImageButton) findViewById(R.id.setting);

		setting_btnButton.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View arg0) {
				openOptionsMenu();
            }
		});
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bkcolor));
		// Starts native receiving, pushes the loaded settings, then begins polling once a second
		// with a countdown of 10; while unlinked the poll does not count down, so it keeps running
		// until the device answers.
		CreateReceiveThread();
		SetSpeedBright(speed,bright,single_voice,byteNum);
		timerCount=10;
		handler.postDelayed(runnable, 1000);
		
		// Connected in onStart and disconnected in onStop, which both report the app-indexing
		// action.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}
	
    /**
     * The main panel is rebuilt on every call, so callers use showPanel(MENU_MAIN) to refresh the
     * grid after datNum or the file names change. The settings panel returns early if it is
     * already showing. panel records the current screen for the back key and the poll.
     */
    void showPanel(int nPanel) 
    {
		if (nPanel ==MENU_MAIN){
    			setContentView(R.layout.activity_main);
    			//设置GRidView参数，准备显示数据
    	        mWorkspace = (GridView) findViewById(R.id.workspace);
    	        // 生成动态数组，加入数据
    	        lstImageItem = new ArrayList<HashMap<String, Object>>();
    	        // Creates one tile per device file, named by GetActName, and then one extra "DAT"
    	        // tile at index datNum that acts as the add button.
    	        for(int i=0;i<datNum;i++)
    	        {
    	        	HashMap<String, Object> map = new HashMap<String, Object>();
    	        	Bitmap bmp=null;
    	        	// BitmapFactory.decodeFile returns null for a missing or unreadable file, in
    	        	// which case the tile falls back to the i00 drawable.
    	        	if (iconPath[i]!=null) bmp = BitmapFactory.decodeFile(iconPath[i]);
    	        	if (bmp != null) {
    	        		map.put("ItemImage", bmp);
    	        	} else {
    	        		map.put("ItemImage", R.drawable.i00);// 添加图像资源的ID
    	        	}
	                map.put("ItemText", GetActName(i));
	                lstImageItem.add(map);
    	        }
    	        HashMap<String, Object> map = new HashMap<String, Object>();
    	        map.put("ItemImage", R.drawable.add_dat_icom);// 添加图像资源的ID
                map.put("ItemText", "DAT");
                lstImageItem.add(map);
    	        // 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
    	        saImageItems = new SimpleAdapter(this,
    	                lstImageItem,// 数据来源
    	                R.layout.app_item,//item的XML实现，动态数组与ImageItem对应的子项

    	                new String[] {"ItemImage", "ItemText"}, 
                    	new int[] {R.id.icon, R.id.app_name});
    	        
    	        // SimpleAdapter's default binding handles resource IDs and text but not Bitmap
    	        // values, so bitmaps are set here. Returning false for everything else leaves
    	        // those cases to the default binding.
    	        saImageItems.setViewBinder(new SimpleAdapter.ViewBinder() {
    	            @Override
    	            public boolean setViewValue(View view, Object data, String textRepresentation) {  
    	            // 判断是否为我们要处理的对象  
    	                    if(view instanceof ImageView & data instanceof Bitmap) 
    	                    {
    	                    	ImageView iv = (ImageView) view;
    	                    	Bitmap bm = (Bitmap) data;
    	                    	iv.setImageBitmap(bm);
    	                    	return true;
    	                    }
    	                    return false;
    	            }
    	        });

    	        //添加并且显示
    	        mWorkspace.setAdapter(saImageItems);
    	        //添加消息处理
    	        mWorkspace.setOnItemClickListener(new ItemClickListener());
    	        mWorkspace.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long arg3) {
						// Long-presses on the trailing add tile (position == datNum) do nothing.
						if (position<datNum){
							final String[] s = {getText(R.string.select_icon).toString(),getText(R.string.delete).toString()};
							new AlertDialog.Builder(mContext)
							.setSingleChoiceItems(s, -1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which==0){//选择图标
										// The old path is cleared before the picker opens.
										// WriteData skips null entries, so if the pick is
										// cancelled the slot's stored preference keeps its earlier
										// value.
										iconPath[position] = null;
								   		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								   		intent.setType("image/*");
										// The slot index doubles as the request code, and
										// onActivityResult treats codes below 100 as icon slots.
										startActivityForResult(intent,position);
									}
									else//删除文件
									{
										// Deletion goes through a confirmation dialog rather than
										// happening at once.
										showNormalDialog(position);
									}
									dialog.dismiss();
								}
							}).create().show();
						}
						return false;
					}
    	        	
    	        });
				mWorkspace.setOnScrollListener(new ScrollListener());
		}
		else if (nPanel ==MENU_SETTING)
		{
			if (panel == nPanel) return;
			setContentView(R.layout.setting);
			
			chk=(CheckBox) findViewById(R.id.checkBox1);
			// Bit 0 of single_voice drives checkBox1 and bit 1 drives voiceControl; for example, a
			// value of 3 checks both.
			chk.setChecked((single_voice&1)>0);
			voiceChk=(CheckBox) findViewById(R.id.voiceControl);
			voiceChk.setChecked((single_voice&2 )>0);
												
	        textSpeed=(TextView)findViewById(R.id.Speed);		        
	        textBright=(TextView)findViewById(R.id.Bright);		
	        
	        seekbarSpeed=(SeekBar)findViewById(R.id.seekBar2);
	        seekbarBright=(SeekBar)findViewById(R.id.seekBar3);
	        
			eWid=(EditText) findViewById(R.id.width);
			eWid.addTextChangedListener(new TextWatcher(){  
			    @Override  
			    public void onTextChanged(CharSequence s, int start, int before, int count) {  
			    }   
			    @Override  
			    public void beforeTextChanged(CharSequence s, int start, int count,  
			            int after) {  
			    }   
			    @Override  
			    public void afterTextChanged(Editable s) {  
			        // Empty text is ignored. byteNum is recomputed from the new width and the
			        // current height, so width 32 with height 16 gives 32*16*3 = 1536.
			        if(s.length()!= 0 ){
			        	wid=Integer.parseInt(eWid.getText().toString());
			        	byteNum=wid*hei*3;
			        }
			    }   
	        }) ;
			eHei=(EditText) findViewById(R.id.height);
			eHei.addTextChangedListener(new TextWatcher(){  
			    @Override  
			    public void onTextChanged(CharSequence s, int start, int before, int count) {  
			    }   
			    @Override  
			    public void beforeTextChanged(CharSequence s, int start, int count,  
			            int after) {  
			    }   
			    @Override  
			    public void afterTextChanged(Editable s) {  
			        // Mirrors the width watcher: byteNum uses the new height and the current
			        // width.
			        if(s.length()!= 0 ){
			        	hei=Integer.parseInt(eHei.getText().toString());
			        	byteNum=wid*hei*3;
			        }
			    }   
	        }) ;
			
			spinner_rgb=(Spinner)findViewById(R.id.spinner1);
			spin_scu=(Spinner)findViewById(R.id.spinner2);

			btEditSculpt = (Button) findViewById(R.id.btEditSculpt);
			// Opens the sculpt editor with the current panel size as the "wid" and "hei" extras.
			btEditSculpt.setOnClickListener(new OnClickListener() {
				@Override
	            public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(DpfMainActivity.this, ActivitySculpt.class);
					intent.putExtra("wid",wid);
					intent.putExtra("hei",hei);
					startActivityForResult(intent, 3);
				}
			});
		
	        aa_rgb= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sl_rgb);
	        aa_rgb.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);     
	        spinner_rgb.setAdapter(aa_rgb);
	        spinner_rgb.setOnItemSelectedListener(new OnItemSelectedListener() {
			         public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) { 

			           // For an ArrayAdapter the item id equals the position, so rgb_sel becomes
			           // the index into sl_rgb.
			           rgb_sel=(byte)spinner_rgb.getSelectedItemId();
			           TextView tv = (TextView) arg1;     
			           tv.setTextColor(Color.BLACK);     
			           tv.setTextSize(18.0f);    
			           tv.setGravity(Gravity.CENTER_HORIZONTAL);
			         } 
			         public void onNothingSelected(AdapterView<?> arg0) {
			         }     
			});  
	        // Restores the saved colour order.
	        spinner_rgb.setSelection(rgb_sel, true);

	        // Entries 0 to 7 are fixed wiring layouts previewed by line0 to line7; entry 8 is the
	        // custom layout.
	        spinnerSculpt=new ArrayList<String>();
	        spinnerSculpt.add(getText(R.string.leftBottomVerticalSnake).toString());
	        spinnerSculpt.add(getText(R.string.leftBottomHorizontalSnake).toString());
	        spinnerSculpt.add(getText(R.string.leftBottomVertical).toString());
	        spinnerSculpt.add(getText(R.string.leftBottomHorizontal).toString());
	        spinnerSculpt.add(getText(R.string.leftTopVerticalSnake).toString());
	        spinnerSculpt.add(getText(R.string.leftTopHorizontalSnake).toString());
	        spinnerSculpt.add(getText(R.string.leftTopVertical).toString());
	        spinnerSculpt.add(getText(R.string.leftTopHorizontal).toString());
	        spinnerSculpt.add(getText(R.string.customSculpt).toString());
	        aa_scu= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spinnerSculpt);
	        aa_scu.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);     
	        spin_scu.setAdapter(aa_scu);
	        spin_scu.setOnItemSelectedListener(new OnItemSelectedListener() {
			         public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) { 

			           scu_sel=(byte)spin_scu.getSelectedItemId();
			           // The custom entry shows the edit button and hides the preview; a fixed
			           // layout hides the button and shows its matching line image.
			           if (scu_sel>=8) {
			        	   btEditSculpt.setVisibility(View.VISIBLE);
			        	   lineImage.setVisibility(View.GONE);
			           }
			           else{
			        	   btEditSculpt.setVisibility(View.GONE);
			        	   switch(arg2){
			        	   case(0):
			        	       lineImage.setImageResource(R.drawable.line0);
			        	       break;
			        	   case(1):
			        	       lineImage.setImageResource(R.drawable.line1);
			        	       break;
			        	   case(2):
			        	       lineImage.setImageResource(R.drawable.line2);
			        	       break;
			        	   case(3):
			        	       lineImage.setImageResource(R.drawable.line3);
			        	       break;
			        	   case(4):
			        	       lineImage.setImageResource(R.drawable.line4);
			        	       break;
			        	   case(5):
			        	       lineImage.setImageResource(R.drawable.line5);
			        	       break;
			        	   case(6):
			        	       lineImage.setImageResource(R.drawable.line6);
			        	       break;
			        	   case(7):
			        	       lineImage.setImageResource(R.drawable.line7);
			        	       break;
			        	   default: break;
			        	   }
			        	   lineImage.setVisibility(View.VISIBLE);
			           }
			           TextView tv = (TextView) arg1;     
			           tv.setTextColor(Color.BLACK);     
			           tv.setTextSize(18.0f);    
			           tv.setGravity(Gravity.CENTER_HORIZONTAL); 
			         } 
			         public void onNothingSelected(AdapterView<?> arg0) {
			         }     
			});  
	        spin_scu.setSelection(scu_sel, true);
	        lineImage=(ImageView) findViewById(R.id.imageView);
	        
	        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// Keeps only the voice bit and then sets bit 0 from the checkbox; starting
					// from 2, checking the box gives 3.
					single_voice &=2;
					if (arg1) single_voice |= 1;
					SetSpeedBright(speed, bright,single_voice,byteNum);
				}
			});
	        voiceChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// Keeps only bit 0 and then sets bit 1 from the voice checkbox.
					single_voice &=1;
					if (arg1) single_voice |= 2;
					SetSpeedBright(speed, bright,single_voice,byteNum);
				}
			});
	        seekbarSpeed.setOnSeekBarChangeListener(this);
	        seekbarBright.setOnSeekBarChangeListener(this);

	        // Setting these values runs the text watchers, which recompute byteNum, and a changed
	        // progress value runs onProgressChanged, which pushes the settings.
	        eWid.setText(Integer.toString(wid));
	        eHei.setText(Integer.toString(hei));
	        seekbarSpeed.setProgress(speed);
	        seekbarBright.setProgress(bright);
			sp_lang = (Spinner)findViewById(R.id.sp_language);
			List<String> spinLang=new ArrayList<String>();
			spinLang.add(getText(R.string.chinese).toString());
			spinLang.add(getText(R.string.english).toString());
			ArrayAdapter<String> sp_lang_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, spinLang); 
			sp_lang_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);     
			sp_lang.setAdapter(sp_lang_adapter);
			// Languages 0 and 1 map to the Chinese entry; any other value maps to English.
			if (language<=1) sp_lang.setSelection(0);
			else            sp_lang.setSelection(1);
			sp_lang.setOnItemSelectedListener(new OnItemSelectedListener() {
		        	public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
		        		int temp;
		        	    TextView tv = (TextView) arg1;     
						tv.setTextSize(18.0f);    
	 			        // Entry 0 means language 1 and entry 1 means language 3. Only the stored
	 			        // value changes here; switchLanguage applies it on the next onCreate, so
	 			        // the toast asks the user to restart. The back key saves it.
	 			        if (arg2==0) temp=1;else temp=3;
	 			        if (temp!=language){
		 			        language=(byte)temp;	 
		 			        Toast.makeText(DpfMainActivity.this,getText(R.string.restart).toString(),Toast.LENGTH_SHORT).show();
	 			        }
	 			    } 
		        	public void onNothingSelected(AdapterView<?> arg0) {
		        	} 
		    }); 
   	
		}   
		panel = nPanel;

    }

	/**
	 * Opens the file browser filtered to .dat files with request code 1024, which onActivityResult
	 * handles by starting the TCP upload.
	 */
	private void showAddDialog() {  
		final Dialog dlg = new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.file)
			.setTitle("")
			.setMessage(getText(R.string.addDatFile).toString())
			.setPositiveButton(getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(DpfMainActivity.this, FileDialog.class);
					intent.putExtra("isOpen", 1);
					intent.putExtra("Filter", ".dat");
					intent.putExtra("dir", "/mnt/sdcard/"); 
					startActivityForResult(intent,1024);
					}
			}).setNegativeButton(getText(R.string.cancel).toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	                    }
				}).create();
		dlg.show();
	}
	
	/**
	 * file is the grid position. After the native delete, a progress dialog opens and the poll
	 * restarts with a 10-second countdown; FileCountPoll closes the dialog once the device reports
	 * a different count, or when the countdown ends.
	 */
	private void showNormalDialog(final int file){
        AlertDialog.Builder normalDialog = 
            new AlertDialog.Builder(mContext);
        normalDialog.setIcon(R.drawable.file);
        normalDialog.setTitle(getText(R.string.deleteFile).toString());
        normalDialog.setMessage(getText(R.string.deleteDat).toString());
        normalDialog.setPositiveButton(getText(R.string.ok).toString(),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DeleteFile(file);
                    timerCount=10;
                	progressDialog = ProgressDialog.show(DpfMainActivity.this, 
                    		getResources().getString(R.string.deleteFile), getResources().getString(R.string.deleteFile));
                    handler.postDelayed(runnable, 1000);
                }
            });
        normalDialog.setNegativeButton(getText(R.string.cancel).toString(),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        // 显示
        normalDialog.show();
        
}
    private GoogleApiClient client;
    /**
     * Builds the view action that onStart and onStop report to the app-indexing API.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("DpfMain Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
    /**
     * These are defaults only; ReadData replaces all of them from preferences during onCreate.
     */
    int datNum=15;
    byte speed=25;
    byte bright=31;
    int byteNum=3072;
    byte single_voice=1;
    /**
     * Integers are narrowed to byte on load. A stored file count below 1 becomes 15, speed is held
     * at 1 or more, and a colour index of 6 or more becomes 0. byteNum is derived from the stored
     * size rather than being stored itself.
     */
    private void ReadData(){
    	SharedPreferences set = this.getSharedPreferences("H806SB", MODE_PRIVATE);
    	for (int i=0;i<100;i++){
       		iconPath[i]=set.getString("IconPath"+i, null);
    	}
    	datNum = set.getInt("DATNumber", 15);
    	if (datNum < 1) datNum = 15;

    	speed = (byte) set.getInt("Speed", 25);
    	if (speed < 1) speed = 1;
    	bright = (byte) set.getInt("Bright",31);
    	single_voice = (byte) set.getInt("single_voice",1);

    	wid = set.getInt("Width", 16);
		hei = set.getInt("Height", 16);
    	rgb_sel = (byte) set.getInt("RGB", 0);
    	if (rgb_sel>=6) rgb_sel=0;
		scu_sel = (byte) set.getInt("ScuSel", 0);
    	byteNum=wid*hei*3;
    	language = (byte) set.getInt("Language",0);
    }   
    /**
     * Each group is written with its own editor and apply(). Icon slots that are null are skipped,
     * so they keep any previously stored path.
     */
    private void WriteData(){
    	SharedPreferences set = this.getSharedPreferences("H806SB", MODE_PRIVATE);
    	for (int i=0;i<100;i++){
    		if (iconPath[i]!=null) set.edit().putString("IconPath"+i, iconPath[i]).apply();
    	}
    	 set.edit().putInt("DATNumber", datNum).apply();
    	 set.edit().putInt("Speed", speed).putInt("Bright", bright).putInt("single_voice", single_voice).apply();
    	 set.edit().putInt("Width", wid).putInt("Height", hei).putInt("RGB", rgb_sel).putInt("ScuSel", scu_sel).apply();
    	 set.edit().putInt("Language", language).apply();
    }   
	public void showInfo(String str){ 
		new AlertDialog.Builder(this).setTitle("LedCtrl") 
		.setMessage(str) 
		.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
			} 
			}) 
		.show(); 
	} 

	/**
	 * Position of the highlighted grid tile; -1 means none has been chosen yet.
	 */
	int m_index=-1;
    /** 菜单的回调函数 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
           super.onCreateOptionsMenu(menu);
           // The item IDs are the MENU_ constants that onOptionsItemSelected switches on.
           menu.add(0, MENU_DOODLE, 0, R.string.doodle).setIcon(android.R.drawable.ic_menu_edit);
           menu.add(0, MENU_SETTING, 0, R.string.setting).setIcon(android.R.drawable.ic_menu_manage);
           menu.add(0, MENU_CONFIG, 0, R.string.menu_device).setIcon(android.R.drawable.ic_dialog_dialer);
           menu.add(0, MENU_WLAN, 0, R.string.menu_wlan).setIcon(R.drawable.wifi);
           return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
           switch (item.getItemId()) {
           case MENU_DOODLE:
        	   // Pushes the current settings to the device before the doodle screen opens, and
        	   // passes it the panel geometry, colour order and layout.
        	   SetSpeedBright(speed,bright,single_voice,byteNum);
               Intent intent = new Intent(this,ActivityDoodle.class);
               intent.putExtra("Width",wid);
               intent.putExtra("Height",hei);
               intent.putExtra("RGB", rgb_sel);
               intent.putExtra("Sculpt", scu_sel);
               startActivity(intent);
               return true;
           case MENU_SETTING:
        	   showPanel(MENU_SETTING);
        	   return true;
           case MENU_CONFIG:
               Intent mIntent = new Intent(this, ActivityDevice.class);
	   			this.startActivity(mIntent);
               return true;
           case MENU_WLAN:
               startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
               return true;
           default:
               break;
           }
           return false;
    }

    /**
     * Uptime of the last back press on the main panel, used to detect a double press.
     */
    long tm1=0;
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the settings panel, back returns to the grid and saves. On the grid, two presses
        // within 1500 ms exit: a first press at uptime 10000 sets tm1, and a second at 11200 (less
        // than 11500) exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           if (panel!=MENU_MAIN)    {showPanel(MENU_MAIN);WriteData();}
           else 
           {
        	   long tm=SystemClock.uptimeMillis();
        	   if (tm<(tm1+1500))
        	   {
        		   // Stops the native thread and saves the settings, then waits 500 ms before
        		   // ending the process.
        		   SetThreadEnd();
        		   WriteData();
        		   SystemClock.sleep(500);
        		   System.exit(0);
        		   return super.onKeyDown(keyCode, event);
        	   }
        	   Toast.makeText(mContext,getResources().getString(R.string.pressAgainToExit),Toast.LENGTH_SHORT).show();
    		   tm1=SystemClock.uptimeMillis();
    	   }
           return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
    	    // Request codes below 100 come from the icon picker and name the grid slot. The image
    	    // path is read from the provider's _data column; a provider without that column leaves
    	    // the icon unchanged.
    	    if (requestCode<100) {
    	        Uri uri = data.getData();
    	        ContentResolver cr =mContext.getContentResolver();
    	        // Only the _data column is requested, because a file path is what decodeFile and
    	        // iconPath need.
    	        Cursor cursor = cr.query(uri, new String[]{"_data"}, null, null, null); 
    	        if (cursor != null) {
    	        	if(cursor.moveToFirst()) { 
    	        		int column_index = cursor.getColumnIndex("_data");
    	        		if (column_index > -1) {
    	        			iconPath[requestCode] = cursor.getString(column_index);
    	            		HashMap<String, Object> map = new HashMap<String, Object>();
    	            		Bitmap bmp = BitmapFactory.decodeFile(iconPath[requestCode]);
    	            		if (bmp!= null) {
    	    	        	    map.put("ItemImage", bmp);
    	    	        		map.put("ItemText", GetActName(requestCode));
    	    	        		// Replaces the list entry at the same index so the other tiles
    	    	        		// keep their positions. If the image cannot be decoded, the grid
    	    	        		// is left unchanged even though iconPath was updated.
    	    	        		lstImageItem.remove(requestCode);
    	    	                lstImageItem.add(requestCode, map);
    	    	                saImageItems.notifyDataSetChanged();
    	            		}
    	        		}
    	        	}
    	        	cursor.close();
    	    	}        	   
    	    }
    	    else if (requestCode == 1024){
    			// RESULT_PATH is the path returned by the file browser. The progress dialog is
    			// created before the thread starts because the handler updates it and dismisses
    			// it.
    			filePath=data.getStringExtra("RESULT_PATH");
    			if (filePath!=null) {
    				progressDialog = ProgressDialog.show(DpfMainActivity.this, 
    						getResources().getString(R.string.send_dat_file), getResources().getString(R.string.send_dat_file));
    				new Thread(new TCPRW()).start(); 
    			}
    		}
        }
    }
    /**
     * linked becomes true once the device first reports a valid file count; timerCount is the
     * poll's remaining countdown in seconds.
     */
    boolean linked=false;
    int timerCount=0;
    Runnable   runnable   =   new FileCountPoll(); 
    
	/**
	 * Runs on the UI thread through handler, so it can touch views directly. Before the link is
	 * made, it waits for a count from 1 to 100, then turns the title green, rebuilds the grid,
	 * pushes settings and stops. After the link, it shows the countdown in the progress dialog and
	 * stops as soon as a count below 100 differs from datNum. Otherwise it reschedules itself each
	 * second while timerCount is above 0, counting down only when linked, so a countdown of 10
	 * gives about eleven polls before the dialog is dismissed.
	 */
	class FileCountPoll   implements   Runnable{  

		@Override
		public void   run(){  	          
			try {
				int rt=GetDatFileNum();
				if (linked == false) {
					if ((rt>0) && (rt<=100)) {
						tv_title.setTextColor(0xFF00FF00);
				        linked = true;
						datNum=rt;
				        if (panel==MENU_MAIN) showPanel(MENU_MAIN);
						SetSpeedBright(speed,bright,single_voice,byteNum);
			        	return;
					}
				}
				else
				{
					progressDialog.setMessage(""+timerCount);
					if ((rt<100) && (rt!=datNum)){
						datNum=rt;
			        	progressDialog.dismiss();
			    		if (panel==MENU_MAIN) showPanel(MENU_MAIN);
						return;
					} 
				}
			    if (!isFinishing()) {
			    	if (timerCount > 0) handler.postDelayed(this, 1000);
			    	else progressDialog.dismiss(); 	
			    	if (linked && (timerCount>0)) timerCount--;
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * Shared with the TCPRW thread, which opens them in run() and closes them when the transfer
	 * ends.
	 */
	FileInputStream instream = null;
	byte sendCount=0;
	Socket socketTcp = null;
	DataInputStream in = null;
	DataOutputStream out = null;
    class TCPRW implements Runnable{
        
        /**
         * Returns 0 when every data packet is acknowledged, -2 when the start frame cannot be sent
         * or the name is empty, and -4 when a data packet fails. Only 16 bytes of the start frame
         * go out, so the name field carries its first 8 GBK bytes. The length is written low byte
         * first: len 70000 (0x11170) gives bytes 0x70, 0x11, 0x01, 0x00.
         */
        public int SendDatFile(int len){
        	byte [] buf=new byte[1030];
        	byte [] rbuf=new byte[200];
        	Arrays.fill(rbuf, (byte)0);
        	Arrays.fill(buf, (byte)0);
        	//开始帧:0xFB+0xC7+包次数+ 预留 +文件大小 
        	//8--n：文件名（可选）
        	buf[0]=(byte)0xFB;
        	buf[1]=(byte)0xC7;
        	buf[2]=(byte)(++sendCount&0xFF);
        	buf[3]=0;
        	buf[4]=(byte)(len&0xFF);     
        	buf[5]=(byte)((len>>8)&0xFF);
        	buf[6]=(byte)((len>>16)&0xFF);
        	buf[7]=(byte)((len>>24)&0xFF);
        	
    		// The name is the text between the last '/' and the last '.'; "/sdcard/a.dat" gives
    		// i=8 and j=9, so the name is "a". A file with an empty name returns -2 without
    		// sending anything.
    		int i=filePath.lastIndexOf('/')+1;
    		int j=filePath.lastIndexOf('.');
    		if (j-i >= 1) {
    			String fileName = filePath.substring(i, j);
    			byte [] n;
				try {
					n = fileName.getBytes("gbk");
					System.arraycopy(n, 0, buf, 8, n.length);
					SetActName(n,n.length);
				} catch (IOException e1) {
				}
    			
    			int tryCount;
        		// Up to 20 attempts. Reply code 0 proceeds, 1 waits 200 ms and retries, and 2
        		// forces the count to 20 so the method returns -2. A read timeout (500 ms, set in
        		// run) raises an IOException and simply uses up one attempt.
        		for (tryCount=0;tryCount<20;tryCount++){

        			try {
    		        	out.write(buf,0,8+8);//发开始帧	    		        
    		        	out.flush();
        				if ((in.read(rbuf)>=3) && ((rbuf[0]&0xFF)==0xFC) && ((rbuf[1]&0xFF)==0xC7)){//接收到收到帧
        					if (rbuf[2]==0) {//发送包，正常跳出循环
        						break;
        					}
        					else if (rbuf[2]==1) {//返回1 则延时200毫秒后重发
        						SystemClock.sleep(200);
        					}
        					else if (rbuf[2]==2)//停止发送，退出函数 
        					{
        						tryCount=20;
        						break;
        					}
        				}
					} catch (IOException e) {
					}
        		}
        		if (tryCount>=20) return -2;//发送开始帧失败
        	}
			else return -2;//文件名有错不能发送
        	//至此开始帧发送完毕 开始发送dat包
        	//数据帧：0xFB + 0xC8 + 包编号（4字节，低字节在前） + 数据（1024B）
        	int packMax=((len+1023)/1024);
        	int packNO=0,errorCount=0;
        	buf[0]=(byte)0xFB;
        	buf[1]=(byte)0xC8;
        	while (packNO<packMax)
        	{
        		
            	buf[2]=(byte)(packNO&0xFF);
            	buf[3]=(byte)((packNO>>8)&0xFF);
            	buf[4]=(byte)((packNO>>16)&0xFF);
            	buf[5]=(byte)((packNO>>24)&0xFF);
            	try {
					// Each new packet resets errorCount, so the limit of 10 applies per packet
					// rather than per file.
					instream.read(buf, 6, 1024);
    				errorCount=0;
				} catch (IOException e1) {
    				break;
				}
        		// An acknowledgement must echo the four packet-number bytes. A mismatch counts one
        		// error and retries; a short or foreign reply, or an IOException, falls through to
        		// the increment below. On success, the number of packets still to send goes to the
        		// handler as a non-negative progress message.
        		while (errorCount<10)
        		{
					try {
    					out.write(buf,0,1030);
		        		out.flush();
						int rlen=in.read(rbuf);
	            		if ((rlen>=7) && ((rbuf[0]&0xFF)==0xFC) && ((rbuf[1]&0xFF)==0xC8)){//接收到收到帧
		            		if ((rbuf[2]!=buf[2]) || (rbuf[3]!=buf[3]) || (rbuf[4]!=buf[4]) || (rbuf[5]!=buf[5])){
		            			Log.e("发送 错误码:", "packNo:" + packNO + "err:" + (rbuf[6]&0xFF));
		            			errorCount++;
		            			continue;
		            		}
		            		packNO++;
		            		Log.e("发送包", "packNo:"+packNO + " 剩余包数：" + (packMax-packNO));
		                    handler.sendEmptyMessage(packMax-packNO);
		            		break;
	            		}
            		} catch (IOException e) {
            		}
	            	errorCount++;
        		}
        		if (errorCount>=10) break;
        	}
        	// packNO reaches packMax only if the loop ended because every packet was acknowledged.
        	if (packNO==packMax)
        		return 0;
        	return -4;
        }
    	@Override
    	public void run(){	
    		File f=new File(filePath);
    		int len=(int)f.length();
			int r=GetIP();
    		try {
				InetAddress serverAddr=InetAddress.getByName((r&0xFF)+"."+((r>>8)&0xFF)+"."+((r>>16)&0xFF)
						+"."+((r>>24)&0xFF));
				socketTcp = new Socket(serverAddr,4626); 
				socketTcp.setSoTimeout(500);//500毫秒超时
				in =new DataInputStream(socketTcp.getInputStream());
		        out=new DataOutputStream(socketTcp.getOutputStream()); 
		        instream= new FileInputStream(filePath);
			} catch (IOException e) {
		        // Code -1 makes the handler close the progress dialog and show the send-failure
		        // toast.
		        handler.sendEmptyMessage(-1);//socket等连接模块创建失败
		        try {
		        	if (socketTcp!=null) socketTcp.close();
		        } catch (IOException e1) {
		        }
				e.printStackTrace(); 
				return;
			} 
			r=SendDatFile(len);
			if (r==0) {//发送完毕
				Log.e("发送", "完成");	
				CheckSendResult();
			    // After a successful send, waits up to 30 x 100 ms for the device to report a new
			    // file count. If it appears, datNum is updated and -11 is sent; otherwise -10 is
			    // sent.
			    for (r=0;r<30;r++)
			    {
			    	int rt=GetDatFileNum();
					if ((rt>0) && (rt<=100) && (rt!=datNum)){
						datNum=rt;
			        	break;
			        }
			    	SystemClock.sleep(100);
			    }
			    if (r<30)
			        handler.sendEmptyMessage(-11); //发送OK
			    else 
			    	handler.sendEmptyMessage(-10); //发送完毕,但是无返回
			}
			else {
			    handler.sendEmptyMessage(r);
			}
			try {
				in.close();out.close();socketTcp.close();instream.close();
			} catch (IOException e) {

			}
    	}
	}
    /**
     * Created on the UI thread, so messages from TCPRW and the FileCountPoll callbacks run there.
     * Negative codes end a transfer: -2 shows the file-error toast, -1 to -9 (such as -1 and -4)
     * show the failure toast, -11 refreshes the grid and shows success, and -10 or lower codes
     * other than -11 show the "send end" dialog. A non-negative code is the number of packets
     * left.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {     // handle message
            if (msg.what<0){
            	progressDialog.dismiss();
            	if (msg.what==-2) Toast.makeText(mContext,getText(R.string.createFileFail).toString(),Toast.LENGTH_LONG).show();
            	else if (msg.what>-10) Toast.makeText(mContext,getText(R.string.sendFail).toString(),Toast.LENGTH_LONG).show();
            	else if (msg.what==-11){
            		if (panel==MENU_MAIN) showPanel(MENU_MAIN);
            		Toast.makeText(mContext,getText(R.string.sendSuccess).toString(),Toast.LENGTH_LONG).show();
            	}else showInfo(getText(R.string.sendEnd).toString());
            }
            else {
            	progressDialog.setMessage(""+msg.what);//sending
            }	
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  	
		// Speed is held at 1 or more, while brightness has no lower bound. Either way single_voice
		// is rebuilt from both checkboxes before the settings are pushed.
		if (seekBar==seekbarSpeed){
			
			speed = (byte) progress;
			if (speed < 1)
				speed = 1;
			textSpeed.setText(Integer.toString(speed));
		}
		else 
		if (seekBar == seekbarBright) {
			textBright.setText(Integer.toString(progress));
			bright = (byte) progress;
		}
		if (chk.isChecked())  single_voice=1;
		else                  single_voice=0;
		if (voiceChk.isChecked())  single_voice|=2;
		SetSpeedBright(speed,bright,single_voice,byteNum);
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		
	}
	
	/**
	 * A click on a file tile moves the highlight and selects that file natively; a click on the
	 * trailing tile opens the add dialog. getChildAt takes an index relative to the first visible
	 * position.
	 */
	class ItemClickListener implements OnItemClickListener{
		public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
				View view,//The view within the AdapterView that was clicked
				int position,//The position of the view in the adapter
				long id//The row id of the item that was clicked
				){
			if (position<datNum){
				int start=mWorkspace.getFirstVisiblePosition();
				// The old highlight can only be cleared when its tile is at or after the first
				// visible position.
				if (m_index>=start){
					View v = parent.getChildAt(m_index-start);
					if (v!=null)
					v.setBackgroundColor(0x00000000);
				}
				m_index=position;
				SetFile(m_index);
				parent.getChildAt(m_index-start).setBackgroundColor(0xFF00007F);
			}
			else
				showAddDialog();
		}
	}
	/**
	 * The grid recycles tile views, so the highlight is reapplied by position when scrolling stops
	 * and removed from the highlighted view when a touch scroll starts.
	 */
	class ScrollListener implements OnScrollListener{

		@Override
		public void onScroll(AbsListView arg0,
				int firstVisibleItem,
				int arg2,
				int arg3)
		{
			
		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {
			if (scrollState==OnScrollListener.SCROLL_STATE_IDLE){
				int start=mWorkspace.getFirstVisiblePosition();
				int i;
				// Walks the visible file tiles; a null child means the walk has passed the last
				// visible tile, so it stops.
				for (i=start;i<datNum;i++){
					View v=mWorkspace.getChildAt(i-start);
					if (v==null) return;
					if (i==m_index)
					v.setBackgroundColor(0xFF00007F);
					else
					v.setBackgroundColor(0x00000000);
				}
			}
			else if (scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				View v=mWorkspace.getChildAt(m_index-mWorkspace.getFirstVisiblePosition());
				if (v!=null)				
				v.setBackgroundColor(0x00000000);
			}
		}
	}
	@Override
	protected void onStart() {
	    super.onStart();
	    client.connect();
	    AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}
	/**
	 * 1 selects Simplified Chinese and any other value selects English. updateConfiguration
	 * changes the activity's resources, so only strings and layouts loaded afterwards use the new
	 * locale.
	 */
	protected void switchLanguage(byte language){
	    //设置语言类型
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
	    if (language == 1) {
	      config.locale = Locale.SIMPLIFIED_CHINESE;	      
	      resources.updateConfiguration(config, dm);
	      } else {
	      config.locale = Locale.ENGLISH;       
	      resources.updateConfiguration(config, dm);
	      }
	}	
}
