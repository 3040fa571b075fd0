package com.rensanix.dt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatuidemo.DemoHelper;
import com.hyphenate.chatuidemo.dtUtil.IMDTUtil;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.rensanix.dt.R;
import com.rensanix.dt.baidu.trackshow.TrackService;
import com.rensanix.dt.h5.impl.PublicAppServiceImpl;
import com.rensanix.dt.h5.impl.ReWebChomeClient;
import com.rensanix.dt.pay.alipay.PayResult;
import com.rensanix.dt.util.CustomProgress;
import com.rensanix.dt.util.DanTengUtil;
import com.rensanix.dt.util.ImageUtil;
import com.rensanix.dt.util.MutualUtil;
import com.rensanix.dt.util.NetBroadcastReceiver;
import com.rensanix.dt.util.NetUtil;
import com.rensanix.dt.util.UpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序主界面
 */
@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "HandlerLeak"})
public class MainActivity extends Activity implements NetBroadcastReceiver.netEventHandler, ReWebChomeClient.OpenFileChooserCallBack {
    
    public WebView webView;
    private CustomProgress progressdialog = null;
    private AudioManager dt_audio;
    private static List<String> menuUrllist = new ArrayList<String>();
    static{
    	menuUrllist.add("mycenter.html");
    	menuUrllist.add("index.html");
    	menuUrllist.add("front_system_indexAction_find");
    	menuUrllist.add("front_system_channelAction_showSelfOpeningChannel");
    	menuUrllist.add("front_system_usersAction_myCenter");
    	menuUrllist.add("front_system_indexAction_index");
    }
    
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;
	private static final int SDK_PAY_FLAG = 1;
	private ValueCallback<Uri> mUploadMsg;
    private Intent mSourceIntent;
    
    public static String systemFile;
	boolean checkNet;
	public static String currenturl=null;
	public String device_token="";
	int i=1;
	private Context maincontext;
	private static PushAgent mPushAgent=null;
	public static final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private long firstTime = 0L;
	
	PublicAppServiceImpl pasimpl=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.maincontext=this;
		registerBroadcastReceiver();
		DanTengUtil.initsendErrorLog();
		com.hyphenate.chatuidemo.ui.MainActivity.isentry=0;
		UpdateManager manager = new UpdateManager(MainActivity.this);  
		manager.checkUpdate();
		systemFile=this.getFilesDir().getAbsolutePath();
        NetBroadcastReceiver.mListeners.add(this);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.loading);
        dt_audio= (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
        
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        
		//*********************
		fixDirPath();
        webView.setWebChromeClient(new ReWebChomeClient(this));
		//**********************
        
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        MutualUtil util = new MutualUtil(this,handler,webView);
        pasimpl=new PublicAppServiceImpl(handler,webView,this);
        
        webView.setWebViewClient(new WebViewClient(){
        	
        	 @Override  
             public WebResourceResponse shouldInterceptRequest(WebView view,String url) {  
        		 Log.v("oooooooooooooooooooooo", url);
        		 // Read once: the UI thread may set or clear the field meanwhile.
        		 CustomProgress dialog = progressdialog;
        		 if (dialog != null) {
 					if (dialog.isShowing()) {
 						dialog.dismiss();
 					}
 					progressdialog = null;
 				}
                 return super.shouldInterceptRequest(view, url);  
             } 
        	
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Message msg=new Message();
				msg.what=100;
				handler.sendMessage(msg);
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		            startActivity(intent);
				}else{
		        		if(NetUtil.getNetworkState(MainActivity.this)==0){
		        			Toast.makeText(MainActivity.this, "您的网络开小差了",Toast.LENGTH_SHORT).show();
		        		}else{
		        			view.loadUrl(url);
		        		}
				}
				return true;	
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(dt_audio!=null){	
					int maxVolume=dt_audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
					dt_audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume/2,0);
				}
				  currenturl=url;
				  Log.v("3434343434343434343-start", url);
				  if(url!=null && url.contains("front_timelyhelp_demandAction_pubDemand")){
					  try{
						  File myrecordingfile=new File(systemFile+"/myrecording.aac");
						  if(myrecordingfile.exists()){
							  myrecordingfile.delete();
						  }
					  }catch(Exception e){
						  
					  }
				  }
								  
			      if(url!=null && !url.equals("file:///android_asset/loding.html")){
			    	  try{
			    		  if(progressdialog==null){
			    			  progressdialog = CustomProgress.show(MainActivity.this, "", true,null);
			    		      final Timer timer = new Timer();
			    		      final TimerTask task = new TimerTask() {  
			    		            @Override  
			    		            public void run() { 
			    		            	CustomProgress dialog = progressdialog;
			    		            	if(currenturl!=null && currenturl.equals(url)){
			    		            		if(dialog!=null && dialog.isShowing()){
			    		            			dialog.dismiss();
			    		            		}
			    		            	}
			    		            	// The one task has run: end the timer's thread.
			    		            	timer.cancel();
			    		            }  
			    		        };  
			    		        timer.schedule(task, 5000);
			    		        
			    		  }
			    	  }catch(Exception e){	
			    		  progressdialog=null;
			    	  }	
			      }   
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				view.getSettings().setJavaScriptEnabled(true);
				super.onPageFinished(view, url);
				Log.v("3434343434343434343-finish", url);
				if(url!=null && url.equals("file:///android_asset/index.html")){
						Properties pro=MainActivity.this.pasimpl.getProObject();
						if(pro!=null){
							String userid= pro.getProperty("userid");
							webView.loadUrl("javascript:getusermessage('"+userid+"')");
						}
				}
				
				if(url!=null && url.equals("file:///android_asset/mycenter.html")){
					Properties pro=MainActivity.this.pasimpl.getProObject();
					if(pro!=null){
						String userid= pro.getProperty("userid");
						webView.loadUrl("javascript:getuserdetail('"+userid+"')");
					}
				}
				
				if(url!=null && url.contains("front_system_systemAction_aboutus")){
					String num=null;
					try{
				       num = maincontext.getPackageManager().getPackageInfo("com.rensanix.dt", 0).versionName;
					}catch(Exception e){
					}
					if(num!=null){
						webView.loadUrl("javascript:setversionnum('"+num+"')");
					}
				}
				
				// 菜单页面刷新未读消息标记
				if(url!=null && MainActivity.menuUrllist!=null){
					  for(String menuUrl: MainActivity.menuUrllist){
							if(url.contains(menuUrl)){
								try{  
									int infonum=EMClient.getInstance().chatManager().getUnreadMsgsCount();
									if(infonum==0){
										webView.loadUrl("javascript:checkisunreadinfo(0)");
									}else{
										webView.loadUrl("javascript:checkisunreadinfo(1)");
									}
								}catch (Exception e) {
									webView.loadUrl("javascript:checkisunreadinfo(0)");
								}
								break;
							}
					}
				}
				 if (progressdialog != null) {
						if (progressdialog.isShowing()) {
							progressdialog.dismiss();
						}
						progressdialog = null;
				}
			}
        });
        
        webView.setOnKeyListener(new View.OnKeyListener() { 
            @Override  
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                if(event.getAction() == KeyEvent.ACTION_DOWN){  
                	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                		
                		if(webView.getUrl()!=null && webView.getUrl().equals("file:///android_asset/index.html")){
                			   long secondTime = System.currentTimeMillis();
                    	        if (secondTime - firstTime > 2000) {  
                    	            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();  
                    	            firstTime = secondTime; 
                    	            return true;
                    	        } else { 
                    	        	moveTaskToBack(false);
                    	        }  
                		}else{
                			webView.loadUrl("javascript:headerGoback()");
                			return true; 
                		}             						
                    }else if((keyCode == KeyEvent.KEYCODE_BACK) && webView.getUrl()!=null && webView.getUrl().equals("file:///android_asset/loding.html")){
                		   long secondTime = System.currentTimeMillis();
             	        if (secondTime - firstTime > 2000) {  
             	            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();  
             	            firstTime = secondTime; 
             	            return true;
             	        } else { 
             	        	moveTaskToBack(false);
             	        }  
             	}  
                }
                return false;  
            }  
        });  
        
        if(com.hyphenate.chatuidemo.ui.MainActivity.indexbackUrl==null){
        	webView.loadUrl("file:///android_asset/loding.html");
        }else{
        	webView.loadUrl(com.hyphenate.chatuidemo.ui.MainActivity.indexbackUrl);
        }
        
        webView.addJavascriptInterface(util, "contact");
        
		mPushAgent = PushAgent.getInstance(DantengApp.applicationContext);
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){  
	        @Override  
	        public void dealWithCustomAction(Context context, UMessage msg) { 
	        	webView.loadUrl(DantengApp.getInstance().getServiceUrl()+"/front_system_informationAction_index");
	        }  
	    };
		mPushAgent.setNotificationClickHandler(notificationClickHandler);
		Properties pro=pasimpl.getPushMessProObject();
		if(pro==null || pro.getProperty("isPushMessage")==null || Boolean.parseBoolean(pro.getProperty("isPushMessage"))){
			pasimpl.saveIsPushMessage(true);
			mPushAgent.enable(new IUmengRegisterCallback() {				
				@Override
				public void onRegistered(String registrationId) {
					Message msg=new Message();
					msg.what=600;
					msg.obj=registrationId;
					handler.sendMessage(msg);	
				}
			});
			mPushAgent.enable();
			setYouMengAlias();
		}
		
		initBaiDuYY();
		IMDTUtil.loginIM(true);
	}
	
	public Handler handler = new Handler() {  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {  
	            case 100:
	            	webView.setVisibility(View.GONE);
	            	if(progressdialog!=null){
	            		if(progressdialog.isShowing()){
	            			progressdialog.dismiss();
	            		}
	            		progressdialog=null;
	            	}
	            	final Button button = (Button) findViewById(R.id.refresh);  
                    button.setClickable(true);  
                    button.setOnClickListener(new View.OnClickListener() {  
  
                        @Override  
                        public void onClick(View arg0) {  
                            if (NetUtil.checkNet(getApplicationContext())) {  
                                webView.goBack();// 刷新
                                button.setClickable(false);  
                                webView.setVisibility(View.VISIBLE); 
                            } else {  
                                Toast.makeText(getApplicationContext(), "无网络连接，请开启网络",  
                                        Toast.LENGTH_SHORT).show();  
                            }  
                        }  
                    }); 
	                break;
	            case 200:
	            	 webView.loadUrl("javascript:appSetPush('"+msg.obj+"')"); 
	                break;	
	            case 300:
	            	 webView.loadUrl("javascript:appSetMap('"+msg.obj+"')"); 
	                break;  
	            case 400:
	            	Intent intent=new Intent(MainActivity.this,com.hyphenate.chatuidemo.ui.MainActivity.class);
	                MainActivity.this.startActivity(intent);
	            break; 
	            case 600:
	            	pasimpl.saveDeviceToken(String.valueOf(msg.obj));
	            	 Log.v("##############", pasimpl.getDeviceTokenProObject().getProperty("deviceToken"));
	                break;  
	            case SDK_PAY_FLAG: {
					PayResult payResult = new PayResult((String) msg.obj);
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					} else {
						// “8000”代表支付结果还在等待确认
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(MainActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
	            case 700:
	            	String backstr=(String)msg.obj;
	            	webView.loadUrl("javascript:APPForJsUser.uploadAudio('"+backstr+"')");
	            	Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
	            	break;
	            case 800:
	            	webView.loadUrl(DantengApp.getInstance().getServiceUrl()+"/front_system_loginAction_loginReal");
	            	break;
	            case 900:
	            	String userid=(String)msg.obj;
	            	if(userid!=null)
	            	removeYouMengAlias(userid);
	            	break;
	            case 1000:
	            	if(webView!=null){
	            		webView.loadUrl("javascript:checkisunreadinfo(1)");
	            	}
	            	break;
	            default:  
	                break;  
	        }  
	    }  
	};
	
	 
	 @Override
	 public void onNetChange() {
	      if(NetUtil.getNetworkState(MainActivity.this)==0){   	
	    	  checkNet=false;
	      }else{
	         checkNet=true;
	         // Only a page that a load error hid (message 100) goes back and shows again.
	         if(webView.getVisibility()==View.GONE){
	            webView.goBack();
	            webView.setVisibility(View.VISIBLE);
	         }
	      } 
	 }
	 
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			if (resultCode != RESULT_OK) { // 操作失败时返回 null
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
					mUploadMsg = null;
				}
				return;
			}

			switch (requestCode) {
			case REQUEST_CODE_IMAGE_CAPTURE:
			case REQUEST_CODE_PICK_IMAGE:
				try {
					if (null == mUploadMsg) {
						return;
					}
					String sourcePath = ImageUtil.retrievePath(this,mSourceIntent, data);
					if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
						int lastdian=sourcePath.lastIndexOf(".");
						String newname=System.currentTimeMillis()+sourcePath.substring(lastdian);
						File newfile=ImageUtil.copyFile(new File(sourcePath),new File(DantengApp.getInstance().getFilesDir(),newname));
						Uri result = Uri.fromFile(newfile);
						mUploadMsg.onReceiveValue(result);
						mUploadMsg = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No file could be handed on: the page's chooser is answered with null.
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
					mUploadMsg = null;
				}
				break;
			default:
				break;
			}
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if(ssoHandler != null){
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	 
		@Override
		public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMsg = uploadMsg;		
			showOptions();
		}
	 
		public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
	        	webView.loadUrl("file:///android_asset/index.html");
	        	webView.setVisibility(View.VISIBLE);
	        	return true;
	        }
	        return false;
	    }
		
		protected void onNewIntent(Intent intent) { 
			if(com.hyphenate.chatuidemo.ui.MainActivity.indexbackUrl==null){
				webView.reload();
			}else{
	        	webView.loadUrl(com.hyphenate.chatuidemo.ui.MainActivity.indexbackUrl);
	        }
		}	
	//****************************************************************************************************
		 private void fixDirPath() { 
		        String path = ImageUtil.getDirPath(); 
		        File file = new File(path);

		        if (!file.exists()) {
		            file.mkdirs(); // 目录不存在，创建目录
		        }
		 }
		 
		private class ReOnCancelListener implements DialogInterface.OnCancelListener {
			public void onCancel(DialogInterface dialogInterface) {
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
					mUploadMsg = null;
				}
			}
		}

		public void showOptions() {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setOnCancelListener(new ReOnCancelListener());
			alertDialog.setTitle("文件");
			alertDialog.setItems(R.array.options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						mSourceIntent = ImageUtil.choosePicture();
						startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
					} else {
						mSourceIntent = ImageUtil.takeBigPicture();
						startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
					}
				}
			});
			alertDialog.show();
		}
	 
	//************************baiduyingyan**********************************************
		 public void initBaiDuYY(){
			 Log.v("5555555555555", "设置百度的位置推送服务");
			 new Thread(new Runnable() {
					 @Override
					 public void run() {	 
						 Log.v("5555555555555", "设置百度的位置推送服务+获取值");
						 Properties pro=pasimpl.getMapPushProObject();
						 Properties pro2=pasimpl.getProObject();
						 boolean isclose=true;
						 if(pro!=null && pro.getProperty("isMapPush")!=null && pro.getProperty("isMapPush").equals("true")){
							 String isstaff=pro2==null?null:pro2.getProperty("isstaff");
								if(isstaff!=null && isstaff.equals("1")){
									isclose=false;
									Log.v("5555555555555", "开启服务器");
									Intent intent = new Intent(MainActivity.this,TrackService.class);
							    	startService(intent);
								}
						 }
						 if(isclose){
							 Log.v("5555555555555", "关闭服务器");
							 Intent intent = new Intent(MainActivity.this,TrackService.class);
							 stopService(intent);
						 }
					 }
			 }).start();
		 }
		 
		 private void setYouMengAlias(){
				new Thread(new Runnable() {
						@Override
						public void run() {
							try{		 
								Properties pro2=pasimpl.getProObject();
								if(pro2!=null && mPushAgent!=null){
									String userid=(String)pro2.get("userid");
									if(userid!=null && !userid.equals("") && !userid.equals("null")){
										mPushAgent.addAlias(userid,DantengApp.YM_alitype);
										mPushAgent.addExclusiveAlias(userid,DantengApp.YM_alitype);
									}
								}
								
							}catch(Exception e){
								e.printStackTrace();
							}
						}	
				}).start();
		 }
		 
		 private void removeYouMengAlias(final String userid){
				new Thread(new Runnable() {
						@Override
						public void run() {
							try{		 		
								if(userid!=null && mPushAgent!=null){
									mPushAgent.removeAlias(userid, DantengApp.YM_alitype);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}	
				}).start();
		 }
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			progressdialog=null;
			NetBroadcastReceiver.mListeners.remove(this);
			unregisterBroadcastReceiver();
		}
		
	/****************************聊天相关****************************************************/
		private LocalBroadcastManager broadcastManager;
		private BroadcastReceiver broadcastReceiver;
		private void registerBroadcastReceiver() {
			broadcastManager = LocalBroadcastManager.getInstance(this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(DemoHelper.ACTION_CONTACT_CHANGED);
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Message msg=new Message();
					msg.what=1000;
					handler.sendMessage(msg);
				}
			};
			broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
		}

		private void unregisterBroadcastReceiver() {
			broadcastManager.unregisterReceiver(broadcastReceiver);
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			EMClient.getInstance().chatManager().addMessageListener(messageListener);
		}
		
		@Override
		protected void onStop() {
			EMClient.getInstance().chatManager().removeMessageListener(messageListener);
			super.onStop();
		}
		
		EMMessageListener messageListener = new EMMessageListener() {
			
			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				// notify new message
				Log.v("收到消息",messages.size()+"");
				Message msg=new Message();
				msg.what=1000;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onCmdMessageReceived(List<EMMessage> messages) {}
			
			@Override
			public void onMessageReadAckReceived(List<EMMessage> messages) {}
			
			@Override
			public void onMessageDeliveryAckReceived(List<EMMessage> message) {}
			
			@Override
			public void onMessageChanged(EMMessage message, Object change) {}
		};
		
}
