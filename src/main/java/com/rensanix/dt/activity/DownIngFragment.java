/*
 * Shows the unfinished downloads from DanTengHelper's file list in a ListView and reports user
 * actions to a host-supplied Handler as Message codes. The host must call setHandle before any
 * click, row check or delete, because each of these paths ends in handler.sendMessage.
 * onActivityCreated wires the start-all and stop-all buttons, loads fileList and builds
 * MyListAdapter. The adapter's mChecked list holds one checkbox flag per row, and selectAll,
 * checkViewChange, refreshView and deleteSelect all read or write it. Download progress arrives
 * through refreshDownView, which maps a file id to its row index and hands off to updateView,
 * which patches that row or rebuilds the list.
 */
package com.rensanix.dt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.rensanix.dt.R;
import com.rensanix.dt.util.DanTengUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownIngFragment extends Fragment{

	Context mContext;
	ListView mListView;
    MyListAdapter mAdapter;
	List<UserFile> fileList=new ArrayList<UserFile>();
	public Handler handler;
	/**
	 * Indices of checked rows, rebuilt by checkViewChange only while select-all is off; its size
	 * is the count sent with what=100.
	 */
	List<Integer> listItemID=new ArrayList<Integer>();
    private RelativeLayout relativeLayout_allstart;
    private RelativeLayout relativeLayout_allstop;

	/**
	 * When true, getView shows each row's checkbox; it is changed only through refreshView.
	 */
	private boolean isOnDelete=false;

	/**
	 * Set by selectAll and cleared by refreshView or a row's own checkbox click; while it is true,
	 * getView forces rows to checked.
	 */
	private boolean isselectAll=false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		relativeLayout_allstart=(RelativeLayout) getView().findViewById(R.id.allstartid);
		relativeLayout_allstart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // The meaning of these message codes belongs to the host's handler; this fragment
				 // only sends them.
				 Message msg=new Message();
				 msg.what=600;
				 handler.sendMessage(msg);
			}
		});
		
		relativeLayout_allstop=(RelativeLayout) getView().findViewById(R.id.allstopid);
		relativeLayout_allstop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Message msg=new Message();
				 msg.what=700;
				 handler.sendMessage(msg);
			}
		});

		
		mContext=getActivity();
		mListView = (ListView) getView().findViewById(R.id.lvperson);
		initFileData();
		mAdapter = new MyListAdapter(fileList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Only with mounted external storage is the tapped file sent with what=400 and its
				// position in arg1; otherwise what=300 is sent with no data.
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
				if(sdCardExist)
				{
					// The click position indexes listFile directly, which matches because
					// getItemId returns the position.
					UserFile fi=mAdapter.listFile.get(arg2);
					Message msg=new Message();
					msg.what=400;
					msg.arg1=arg2;
					msg.obj=fi;
					handler.sendMessage(msg);
				}else
				{
					Message msg=new Message();
					msg.what=300;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.downmainone, container, false);
	}
	/**
	 * Keeps only unfinished files. fileList is cleared and refilled in place, and the current
	 * adapter's listFile refers to this same list.
	 */
	private void initFileData() {
		List<UserFile> temp= DanTengHelper.getInstance().getUserFile();
		fileList.clear();
		for(UserFile i:temp)
		{
			if(!i.getIsover())
			{
				fileList.add(i);
			}
		}
	}
	
	/**
	 * Clears select-all and every row's check, then sets delete mode, so the redraw shows or hides
	 * all checkboxes in an unchecked state.
	 */
	public void refreshView(boolean isdelete) {
        isselectAll=false;

    	for(int i=0;i<mAdapter.mChecked.size();i++)
    	{
    		mAdapter.mChecked.set(i, false);
    	}
    	isOnDelete=isdelete;
    	mAdapter.notifyDataSetChanged();
	}
	
	class MyListAdapter extends BaseAdapter {
		@SuppressLint("UseSparseArrays")
		HashMap<Integer, View> map = new HashMap<Integer, View>();
		List<UserFile> listFile = new ArrayList<UserFile>();
		/**
		 * One flag per list entry, filled when the adapter is built; after that entries are only
		 * set, so its size is that of the list at construction.
		 */
		List<Boolean>  mChecked;
		public MyListAdapter(List<UserFile> list) {
			this.listFile = list;
            mChecked=new ArrayList<Boolean>();
            for (int i = 0; i < list.size(); i++) {
               mChecked.add(false);
            }
		}

		@Override
		public int getCount() {
			return listFile.size();
		}

		@Override
		public Object getItem(int position) {
			return listFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int p, View convertView, ViewGroup parent) {
			final UserFile file = listFile.get(p);
			View view;
			ViewHolder holder;
			// The first draw of a position inflates the row, looks up its child views once into
			// the holder, tints the background and attaches the checkbox listener.
			if (map.get(p) == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.downlistitem, null);
				holder = new ViewHolder();
				holder.selected=(CheckBox) view.findViewById(R.id.list_select);
				holder.name=(TextView) view.findViewById(R.id.list_name);
				holder.remark=(TextView) view.findViewById(R.id.list_remark);
				holder.relativeLayout_down=(RelativeLayout) view.findViewById(R.id.list_relativeDown);
				holder.relativeLayout_downOver=(RelativeLayout) view.findViewById(R.id.list_relativeDownOver);
				holder.downleft_txt=(TextView) view.findViewById(R.id.list_downleft_txt);
				holder.downright_txt=(TextView) view.findViewById(R.id.list_downright_txt);
				holder.overtext=(TextView) view.findViewById(R.id.list_overtext);
				holder.statusimg=(ImageView) view.findViewById(R.id.list_statusimg);
				holder.statustext=(TextView) view.findViewById(R.id.list_statustext);
				holder.backgroungimg=(ImageView) view.findViewById(R.id.list_backgroungimg);
				holder.progressBar=(ProgressBar) view.findViewById(R.id.list_progressBar);
				holder.relativeLayout=(RelativeLayout) view.findViewById(R.id.list_relativeLayout);
				holder.relativeLayout.setBackgroundColor(Color.parseColor("#86222222"));
				map.put(p, view);
				// The listener captures p; because the cached view never moves to another
				// position, p stays the row this checkbox belongs to.
				holder.selected.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cb=(CheckBox)v;
						mChecked.set(p, cb.isChecked());
						// A row's own check ends select-all, so the count and redraw follow mChecked.
						isselectAll=false;
						checkViewChange();
					}
				});
				view.setTag(holder);
			} else {
				view = map.get(p);
				holder = (ViewHolder) view.getTag();
			}
			if(isOnDelete)
			{
				holder.selected.setVisibility(View.VISIBLE);
			}else
			{
				holder.selected.setVisibility(View.GONE);
			}
			// While select-all is on, each drawn row is forced to checked in mChecked.
			// checkViewChange then reports fileList.size() instead of counting.
			if(isselectAll)
			{
				mChecked.set(p, true);
				holder.selected.setChecked(true);
			}else
			{
				holder.selected.setChecked(mChecked.get(p));
			}
			holder.name.setText(file.getFiletitle());
			holder.remark.setText(file.getRemark());
	    	EaseUserUtils.setImageView(getActivity(), file.getImageurl(), R.drawable.moren,holder.backgroungimg);
			// initFileData keeps only unfinished files, so at load time the else branch is the one
			// reached.
			if(file.getIsover())
			{
				holder.relativeLayout_down.setVisibility(View.GONE);
				holder.relativeLayout_downOver.setVisibility(View.VISIBLE);
				holder.overtext.setText(file.getFilelength()+"/"+file.getFilelength());
				holder.statusimg.setImageResource(R.drawable.yiwancheng1);
				holder.statustext.setText("已完成");
			}else
			{
				holder.relativeLayout_down.setVisibility(View.VISIBLE);
				holder.relativeLayout_downOver.setVisibility(View.GONE);
			
					// A zero file length shows the preparing text with the byte counts hidden, so
					// getPro and getPercent are not called with a zero total.
					if(file.getFilelength().equals(0L))
					{
						holder.downleft_txt.setText("准备中");
						holder.downright_txt.setVisibility(View.GONE);
					}else
					{
						   holder.progressBar.setProgress(DanTengUtil.getPro(file.getDownlength(),file.getFilelength()));
						   holder.downleft_txt.setText("已下载"+DanTengUtil.getPercent(file.getDownlength(),file.getFilelength()));
						   holder.downright_txt.setText(DanTengUtil.bytes2kb(file.getDownlength())+"/"+DanTengUtil.bytes2kb(file.getFilelength()));
						   holder.downright_txt.setVisibility(View.VISIBLE);
					}

					// Every unfinished row is drawn with the paused status here; updateView with
					// type 100 later switches the row being downloaded to the caching status.
					holder.statusimg.setImageResource(R.drawable.zanting1);
					holder.statustext.setText("暂停");

			}

			return view;
		}
	}

	/**
	 * Child views of one row, found once at inflation and stored as the row's tag so later getView
	 * calls reuse them.
	 */
	static class ViewHolder {
		CheckBox selected;
		TextView  name;
		TextView  remark;
		ImageView backgroungimg;
		RelativeLayout relativeLayout_down;
		RelativeLayout relativeLayout_downOver;
		TextView downleft_txt;
	    TextView downright_txt;
		TextView overtext;
		ImageView statusimg;
		TextView statustext;
		ProgressBar progressBar ;
	    RelativeLayout relativeLayout;
	}



	/**
	 * Must be called before any click or update, since every event path sends through this
	 * handler.
	 */
	public void setHandle(Handler handler) {
		this.handler=handler;
	}


	/**
	 * Toggles select-all: every row is checked or unchecked with it.
	 */
	public void selectAll() {
		isselectAll=!isselectAll;
		for(int i=0;i<mAdapter.mChecked.size();i++)
		{
			mAdapter.mChecked.set(i, isselectAll);
		}
		// The redraw also forces rows checked through getView while isselectAll is on;
		// checkViewChange then reports the new count.
		mAdapter.notifyDataSetChanged();
		checkViewChange();
	}
	
	
	/**
	 * Sends the number of checked rows as what=100 with the count in obj. Example: flags [true,
	 * false, true] give listItemID [0, 2] and a count of 2; with select-all on, fileList.size() is
	 * sent without scanning.
	 */
	public void checkViewChange() {
			int num=0;
			if(!isselectAll)
			{
				listItemID.clear();
			for(int i=0;i<mAdapter.mChecked.size();i++)
			{
								
				if(mAdapter.mChecked.get(i))
					{ 
					listItemID.add(i);	
					}
			}			
			num=listItemID.size();
			}else
			{
				num=fileList.size();
			}
			Message msg=new Message();
			msg.what=100;
			msg.obj=num;
			handler.sendMessage(msg);
			
	   }
	/**
	 * Collects the ids of checked rows before deleting anything, because the reload below changes
	 * the positions those flags refer to.
	 */
	public void deleteSelect() {
		List<String> userfileid=new ArrayList<String>();
		for(int i=0;i<mAdapter.mChecked.size();i++)
		{
			
			if(mAdapter.mChecked.get(i))
			{		
				userfileid.add(mAdapter.listFile.get(i).getId());
			}
		}

		if(userfileid.size()>0)
		{
			for(String i:userfileid)
			{
				DanTengHelper.getInstance().deleteUserFile(i);
			}
			// A new adapter is built because mChecked and the row cache are indexed by the old
			// positions; what=200 is sent only when at least one file was deleted.
			initFileData();
			mAdapter = new MyListAdapter(fileList);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			
		    Message msg=new Message();
		    msg.what=200;
		    handler.sendMessage(msg);
			
		}
	}


	/**
	 * Each of types 100, 200, 300 and 400 looks up the row for userfileid and passes the same type
	 * to updateView; other types and ids not in the list do nothing.
	 */
	public void refreshDownView(int type, String userfileid,Long allcount,Long currentCount) {
		if(type==100)
		{
			Integer itemIndex=getcurrentFileIndex(userfileid);
			if(itemIndex!=null)
			{
				updateView(itemIndex,100);
			}
		}
		if(type==200)
		{
			Integer itemIndex=getcurrentFileIndex(userfileid);
			if(itemIndex!=null)
			{
				updateView(itemIndex,200);
			}	
		}
		if(type==300)
		{
			Integer itemIndex=getcurrentFileIndex(userfileid);
			if(itemIndex!=null)
			{
				updateView(itemIndex,300);
			}	
		}
		if(type==400)
		{
			Integer itemIndex=getcurrentFileIndex(userfileid);
			if(itemIndex!=null)
			{
				updateView(itemIndex,400);
			}	
		}
	}

	/**
	 * Patches one row's child views in place instead of redrawing the whole list: type 100 shows
	 * the caching status with progress, 300 sets the left text, hides the byte counts and shows
	 * paused, 400 shows paused with the byte counts visible, and 200 reloads the list.
	 */
	public void updateView(int itemIndex,int type) {
        int visiblePosition = mListView.getFirstVisiblePosition();  
        // The child index is relative to the first visible row. For example, item 7 with first
        // visible position 5 is child 2. A negative difference means the row has scrolled above
        // the screen; such a row is updated only by the rebuild for a finished download (200).
        if (itemIndex - visiblePosition >= 0 || type == 200) {  
            View view = mListView.getChildAt(itemIndex - visiblePosition);  
            // the item is off screen
            if (view == null && type != 200) {
                return;
            }
            ViewHolder holder = view == null ? null : (ViewHolder) view.getTag();  
             if(type==100)
             {
            	 
            	 holder.statusimg=(ImageView) view.findViewById(R.id.list_statusimg);
            	 holder.statustext=(TextView) view.findViewById(R.id.list_statustext);
      			 holder.statusimg.setImageResource(R.drawable.huancun1);
      			 holder.statustext.setText("缓存中");
            	 // Progress comes from DownloadService.downUserFile rather than the list entry, so
            	 // the row shows whatever file that static field holds.
            	 long allcount=DownloadService.downUserFile.getFilelength();
            	 long currentcount=DownloadService.downUserFile.getDownlength();
            	 holder.progressBar = (ProgressBar) view.findViewById(R.id.list_progressBar);
  				 holder.downleft_txt = (TextView) view.findViewById(R.id.list_downleft_txt);
  				 holder.downright_txt = (TextView) view.findViewById(R.id.list_downright_txt);
                 holder.progressBar.setProgress(DanTengUtil.getPro(currentcount,allcount));
			     holder.downleft_txt.setText("已下载"+DanTengUtil.getPercent(currentcount,allcount));
				 holder.downright_txt.setText(DanTengUtil.bytes2kb(currentcount)+"/"+DanTengUtil.bytes2kb(allcount));
				 holder.downright_txt.setVisibility(View.VISIBLE);
             }
             // This rebuild runs whether or not the item's row is on screen. It sends 500 after
             // the new adapter is set.
             if(type==200)
             {  
                 // Its return value is discarded, and it runs before initFileData reads
                 // getUserFile.
                 DanTengHelper.getInstance().getUserFileNew();
     			 initFileData();
     			 mAdapter = new MyListAdapter(fileList);
     			 mListView.setAdapter(mAdapter);
     			 mAdapter.notifyDataSetChanged();
                 Message msg=new Message();
                 msg.what=500;
                 handler.sendMessage(msg);    
             }
             if(type==300)
             {
            	    holder.statusimg=(ImageView) view.findViewById(R.id.list_statusimg);
           	        holder.statustext=(TextView) view.findViewById(R.id.list_statustext);
         		    holder.downleft_txt = (TextView) view.findViewById(R.id.list_downleft_txt);
         		    holder.downleft_txt.setText("下载失败");
         		    holder.downright_txt = (TextView) view.findViewById(R.id.list_downright_txt);
         		    holder.downright_txt.setVisibility(View.GONE);
     			    holder.statusimg.setImageResource(R.drawable.zanting1);
     			    holder.statustext.setText("暂停");
             }
             if(type==400)
             {
            	    holder.downright_txt = (TextView) view.findViewById(R.id.list_downright_txt);
            	    holder.statusimg=(ImageView) view.findViewById(R.id.list_statusimg);
          	        holder.statustext=(TextView) view.findViewById(R.id.list_statustext);
        			holder.statusimg.setImageResource(R.drawable.zanting1);
        			holder.statustext.setText("暂停");
              	    holder.downright_txt.setVisibility(View.VISIBLE);
             }
        }  
	}



	/**
	 * Scans the adapter's list in order and returns the position of the first entry with this id,
	 * or null for a null id, a null or empty list, or no match. Example: ids [a, b, c] and "c"
	 * give 2.
	 */
	public Integer getcurrentFileIndex(String userfileid) {
		if(userfileid==null)
		{
			return null;
		}
		List<UserFile> files=mAdapter.listFile;
		if(files==null)
		{
			return null;
		}
		if(files.size()<=0)
		{
			return null;
		}
		int i=0;
		for(UserFile fi:files)
		{
			if(fi.getId().equals(userfileid))
			{
				return i;
			}
			i++;
		}
		return null;
	}
	
}
