/*
 * Shows two download lists, in-progress and finished, as fragments switched by a radio group, and
 * drives DownloadService. The handler is passed to both fragments and takes numbered messages to
 * start, stop, open or delete files. The service reports progress through an action.updateUI
 * broadcast, which the inner receiver forwards to the in-progress fragment. fragmentIndex records
 * which fragment is visible, so the delete-mode buttons act on that one. A file with a non-zero
 * systemtime counts as downloading: starting a download stamps it, stopAllDown clears it, and the
 * back key checks it.
 */
package com.rensanix.dt.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.rensanix.dt.R;
import com.rensanix.dt.util.DanTengUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownActivity extends FragmentActivity {
	/**
	 * The action the receiver listens for; each broadcast carries a broadnum extra that selects
	 * the update.
	 */
	public static final String ACTION_UPDATEUI = "action.updateUI";
	UpdateUIBroadcastReceiver broadcastReceiver;
	private LinearLayout deleteLayout;
	private ImageView deltetSourse;
	private TextView deltetSoursetext;
	private RelativeLayout relativeLayout_delete;
	private TextView relativeLayout_delete_text;
    private RelativeLayout relativeLayout_cancle;
    private LinearLayout mainTab;
	private ImageView backactivity;
	private DownIngFragment downIngFragment;
	private Fragment[] fragments;
	private DownOverFragment downOverFragment;
	private int fragmentIndex=0;
	private RadioGroup radiogroup;
	private Context downcontext;
	/**
	 * Runs on the main thread. msg.what selects the case, and msg.obj carries either a count or a
	 * UserFile.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100://更新删除按钮上的选中数量
				// The count appears on the delete label, so 3 gives 删除(3), and 0 resets it to the
				// plain label.
				int num=(Integer) msg.obj;
				if(num!=0){
					relativeLayout_delete_text.setText("删除("+num+")");
				}else{
				    relativeLayout_delete_text.setText("删除");
				}
				break;
			case 200://删除完成
				// Leaves delete mode the same way a click on the cancel text does, then confirms
				// with a toast.
				deltetSoursetext.setVisibility(View.GONE);
            	deltetSourse.setVisibility(View.VISIBLE);
            	mainTab.setVisibility(View.VISIBLE);
            	if(fragmentIndex==0){
            		downIngFragment.refreshView(false);
            	}
            	if(fragmentIndex==1){
            		downOverFragment.refreshView(false);
            	}
            	deleteLayout.setVisibility(View.GONE);
            	relativeLayout_delete_text.setText("删除");
				Toast.makeText(DownActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				break;
			case 300://sd卡不存在
				Toast.makeText(DownActivity.this, "sd卡不存在无法下载", Toast.LENGTH_SHORT).show();
				break;
			case 400://开始下载
				UserFile userFileIng=(UserFile) msg.obj;
				// Stamping the current time and persisting it marks the file as downloading before
				// the service is started.
				userFileIng.setSystemtime(System.currentTimeMillis());
				DanTengHelper.getInstance().updateUserFile(userFileIng);
				Intent i=new Intent(downcontext, DownloadService.class);
				downcontext.startService(i);
				break;
			case 500:
				downOverFragment.updateView();
				Toast.makeText(DownActivity.this, "下载成功", Toast.LENGTH_SHORT).show();;
				break;
			case 600:
				startAllDown();
				break;
			case 700:
				stopAllDown();
				break;
			case 800://查看本地资源是否存在并打开
				UserFile userFile=(UserFile) msg.obj;
				// The file is looked up by name in the download folder; if it is gone, nothing is
				// opened.
				File checkFile=new File(DanTengUtil.DOWNLOAD_FILEPATH, userFile.getName());
				if(!checkFile.exists()){
					Toast.makeText(DownActivity.this, "该资源已经被删除", Toast.LENGTH_SHORT).show();
					break;
				}
				// getFiletype is compared with a Long, so type 2 opens the file as an mp4 video
				// and type 3 as a pdf; any other type passes the existence check without opening
				// anything.
				if(userFile.getFiletype().equals(2L)){
					try {
						Uri uri = Uri.fromFile(checkFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("oneshot", 0);
						intent.putExtra("configchange", 0);
						intent.setDataAndType(uri, "video/mp4");	
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(DownActivity.this, "没有可用的视频播放器", Toast.LENGTH_SHORT).show();
					}
				
				}
				if(userFile.getFiletype().equals(3L)){
					try {
						Intent intent=new Intent();
						intent.setAction("android.intent.action.VIEW");    
						intent.addCategory("android.intent.category.DEFAULT");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						Uri uri = Uri.fromFile(checkFile);
					    intent.setDataAndType(uri, "application/pdf");    
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(DownActivity.this, "没有可用的文档阅读器", Toast.LENGTH_SHORT).show();
					}
					
				}
				break;
				
			case 900://下载失败
				Toast.makeText(DownActivity.this, "下载失败", Toast.LENGTH_SHORT).show();;
				break;
			default:
				break;
			}
			
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept so the handler and listeners can reach the activity, since inside them this refers
		// to the inner class.
		downcontext=this;
		// Saved fragments are not restored: findViews adds both fragments anew, each with the handler.
		super.onCreate(null);
		setContentView(R.layout.downmain);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATEUI);
		broadcastReceiver = new UpdateUIBroadcastReceiver();
		// Registered before the fragments exist and unregistered in onDestroy.
		registerReceiver(broadcastReceiver, filter);
		// Loads the current user's records into the helper cache before the fragments are created.
		DanTengHelper.getInstance().getUserFileNew();
		findViews();
	}
	
	private void findViews() {
		relativeLayout_delete_text=(TextView) findViewById(R.id.relativeLayout_delete_text);
		relativeLayout_delete=(RelativeLayout) findViewById(R.id.relativeLayout_delete);
		// Clicking relativeLayout_delete calls selectAll on the visible fragment, while
		// relativeLayout_cancle below calls deleteSelect.
		relativeLayout_delete.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				if(fragmentIndex==0){
					downIngFragment.selectAll();
				}
				if(fragmentIndex==1){
					downOverFragment.selectAll();
				}
			}
		});
		relativeLayout_cancle=(RelativeLayout) findViewById(R.id.relativeLayout_cancle);
		relativeLayout_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(fragmentIndex==0){
					downIngFragment.deleteSelect();
				}
				if(fragmentIndex==1){
					downOverFragment.deleteSelect();
				}
			}
		});
		backactivity=(ImageView) findViewById(R.id.backactivity);
		backactivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
          		finish();
			}
		});
		mainTab=(LinearLayout) findViewById(R.id.main_tab);
		deleteLayout=(LinearLayout) findViewById(R.id.linearLayout_delete);
		deltetSourse=(ImageView) findViewById(R.id.deltetSourse);
		deltetSoursetext=(TextView) findViewById(R.id.deltetSoursetext);
		// Leaves delete mode: it restores the trash icon and tab bar, hides the delete bar and
		// resets the label.
		deltetSoursetext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				deltetSoursetext.setVisibility(View.GONE);
            	deltetSourse.setVisibility(View.VISIBLE);
            	mainTab.setVisibility(View.VISIBLE);
            	if(fragmentIndex==0){
            		downIngFragment.refreshView(false);
            	}
            	if(fragmentIndex==1){
            		downOverFragment.refreshView(false);
            	}
            	deleteLayout.setVisibility(View.GONE);
            	relativeLayout_delete_text.setText("删除");
			}
		});
		// Enters delete mode on the visible fragment and swaps the tab bar for the delete bar.
		deltetSourse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
            	if(fragmentIndex==0){
            		downIngFragment.refreshView(true);
            	}
            	if(fragmentIndex==1){
            		downOverFragment.refreshView(true);
            	}
            	deltetSoursetext.setVisibility(View.VISIBLE);
            	deltetSourse.setVisibility(View.GONE);
            	mainTab.setVisibility(View.GONE);
            	deleteLayout.setVisibility(View.VISIBLE);
            	relativeLayout_delete_text.setText("删除");
			}
		});
		downIngFragment = new DownIngFragment();
		downIngFragment.setHandle(handler);
		downOverFragment= new DownOverFragment();
		downOverFragment.setHandle(handler);
		fragments = new Fragment[] { downIngFragment, downOverFragment };
		// Both fragments are added once and afterwards only shown or hidden, so neither is
		// recreated when the tab changes.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, downIngFragment)
				.add(R.id.fragment_container, downOverFragment)
				.hide(downOverFragment).show(downIngFragment).commit();	
		fragmentIndex=0;
		radiogroup=(RadioGroup) findViewById(R.id.rg);
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					FragmentTransaction trx;
					// The fragments array must match rb0 and rb1 in order, and fragmentIndex is
					// updated on each switch.
					switch (checkedId) {
					case R.id.rb0:
						trx = getSupportFragmentManager().beginTransaction();
						trx.hide(fragments[1]);
						trx.show(fragments[0]).commit();
						fragmentIndex=0;
						break;
					case R.id.rb1:
						trx = getSupportFragmentManager().beginTransaction();
						trx.hide(fragments[0]);
						trx.show(fragments[1]).commit();
						fragmentIndex=1;
						break;
					default:
						break;
					}

				}
			});		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// broadnum 100 carries progress with count and current values. 200 and 300 pass no
			// counts, and 300 also posts message 900 for the failure toast. 400 names the file by
			// its userfileid extra instead of by DownloadService.downUserFile.
			if(intent.getExtras().getInt("broadnum")==100){
				long allcount=intent.getExtras().getLong("count");
				long currentcount=intent.getExtras().getLong("current");
				Log.v("+++++++++++++++",String.valueOf(allcount));
				Log.v("---------------",String.valueOf(currentcount));
				downIngFragment.refreshDownView(100,DownloadService.downUserFile.getId(),allcount,currentcount);
			}
			if(intent.getExtras().getInt("broadnum")==200){
				long allcount=intent.getExtras().getLong("count");
				long currentcount=intent.getExtras().getLong("current");
				Log.v("+++++++++++++++",String.valueOf(allcount));
				Log.v("---------------",String.valueOf(currentcount));
				downIngFragment.refreshDownView(200,DownloadService.downUserFile.getId(),null,null);
			}
			if(intent.getExtras().getInt("broadnum")==300){
				long allcount=intent.getExtras().getLong("count");
				long currentcount=intent.getExtras().getLong("current");
				Log.v("+++++++++++++++",String.valueOf(allcount));
				Log.v("---------------",String.valueOf(currentcount));
				downIngFragment.refreshDownView(300,DownloadService.downUserFile.getId(),null,null);
				Message msg=new Message();
	        	msg.what=900;
	        	handler.sendMessage(msg);
			}
			if(intent.getExtras().getInt("broadnum")==400){
				String userfileid=intent.getExtras().getString("userfileid");
				downIngFragment.refreshDownView(400,userfileid,null,null);
			}
		}
	
	}
	/**
	 * Stops every handler in DownloadService.filehandle after saving the current file as
	 * stopUserFile. It then sets systemtime to 0 on each in-progress file and persists it, so none
	 * counts as downloading, and finally stops the service.
	 */
	private void stopAllDown(){
		Map<String, DownloadService.DownEntity> filehandle=DownloadService.filehandle;
		if(filehandle!=null&&filehandle.size()>0){
			DownloadService.stopUserFile=DownloadService.downUserFile;
			for (String i : filehandle.keySet()) {
				DownloadService.DownEntity entity=filehandle.get(i);
				entity.getHandler().stop();
			}
		}
		List<UserFile> userFile=downIngFragment.fileList;
		if(userFile!=null&&userFile.size()>0){
			for (UserFile i : userFile) {
				i.setSystemtime(0L);
				DanTengHelper.getInstance().updateUserFile(i);
			}
		}
		Intent intent=new Intent(downcontext, DownloadService.class);
		downcontext.stopService(intent);
	}
	private void startAllDown(){
		List<UserFile> userFile=downIngFragment.fileList;
		if(userFile!=null&&userFile.size()>0){
			// Each file gets a distinct stamp one lower than the one before, so three files at
			// time T get T, T-1 and T-2, in list order.
			long time=System.currentTimeMillis();
			for (UserFile i : userFile) {
				i.setSystemtime(time);
				DanTengHelper.getInstance().updateUserFile(i);
				time=time-1;
			}
		}
		Intent intent=new Intent(downcontext, DownloadService.class);
		// The isstartall extra marks this start as start-all, unlike the plain start sent by
		// message 400.
		intent.putExtra("isstartall", true);
		downcontext.startService(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Reloads from the database to test whether any file has a non-zero systemtime and is
			// not yet finished.
			List<UserFile> userFiles = DanTengHelper.getInstance().getUserFileNew();
			boolean isDownloading=false;
			if(userFiles!=null&&userFiles.size()>0){
				for (UserFile i : userFiles) {
					if(!i.getSystemtime().equals(0L)&&!i.getIsover()){//有下载
						isDownloading=true;
						break;
					}
				}
			}
			// While a download is active, the activity just finishes and the service keeps
			// running; otherwise stopAllDown clears every stamp and stops the service first.
			if(isDownloading){
				finish();
			}else{
				stopAllDown();
				finish();
			}
			
	    }
		return super.onKeyDown(keyCode, event);
	}

}
