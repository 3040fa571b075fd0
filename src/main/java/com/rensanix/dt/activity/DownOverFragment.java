/*
 * Shows the finished downloads from DanTengHelper's file list in a ListView and reports actions to
 * a host Handler: a row tap sends what=800 with the file, checkbox changes send the checked count
 * as what=100, and a delete sends what=200. setHandle must be called first, because each of these
 * paths calls handler.sendMessage. MyListAdapter keeps a per-row checked list that selectAll,
 * refreshView, checkViewChange and deleteSelect share. updateView reloads the whole list from
 * DanTengHelper and rebuilds the adapter.
 */
package com.rensanix.dt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chatuidemo.dtUtil.UserFile;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.rensanix.dt.R;
import com.rensanix.dt.util.DanTengUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownOverFragment extends Fragment{

	Context mContext;
	ListView mListView;
    MyListAdapter mAdapter;
	List<UserFile> fileList=new ArrayList<UserFile>();
	public Handler handler;
	/**
	 * Indices of checked rows, rebuilt by checkViewChange only while select-all is off.
	 */
	List<Integer> listItemID=new ArrayList<Integer>();

	private boolean isOnDelete=false;

	private boolean isselectAll=false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext=getActivity();
		mListView = (ListView) getView().findViewById(R.id.lvperson);
		initFileData();
		mAdapter = new MyListAdapter(fileList);
		mListView.setAdapter(mAdapter);
		// There is no storage check here: any tapped row's file is sent with what=800.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					UserFile fi=mAdapter.listFile.get(arg2);
					Message msg=new Message();
					msg.what=800;
					msg.obj=fi;
					handler.sendMessage(msg);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.downmaintwo, container, false);
	}
	/**
	 * Keeps only finished files, clearing and refilling fileList in place.
	 */
	private void initFileData() {
		List<UserFile> temp= DanTengHelper.getInstance().getUserFile();
		fileList.clear();
		for(UserFile i:temp)
		{
			if(i.getIsover())
			{
				fileList.add(i);
			}
		}
	}
	
	/**
	 * Clears select-all and every row's check, then sets delete mode so the redraw shows or hides
	 * the checkboxes.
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
		List<Boolean>  mChecked;
		public MyListAdapter(List<UserFile> list) {
			this.listFile = list;
            mChecked=new ArrayList<Boolean>();
            for (int i = 0; i < list.size(); i++) {
            	// Each flag is seeded from the current isselectAll, so an adapter built while
            	// select-all is on starts with every row checked.
            	if(isselectAll)
        		{
            		mChecked.add(true);
        			
        		}else
        		{
        			mChecked.add(false);
        		}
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
			// The first draw of a position inflates the row, stores its child views in the holder
			// and attaches the checkbox listener bound to p.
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
				map.put(p, view);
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
			// The status icon and text are hidden on every row, so the status values set below are
			// not shown.
			holder.statusimg.setVisibility(View.GONE);
			holder.statustext.setVisibility(View.GONE);

			// initFileData keeps only finished files, so at load time this branch is taken and
			// shows the file size through bytes2kb.
			if(file.getIsover())
			{
				holder.relativeLayout_down.setVisibility(View.GONE);
				holder.relativeLayout_downOver.setVisibility(View.VISIBLE);
				holder.overtext.setText(DanTengUtil.bytes2kb(file.getFilelength()));
				holder.statusimg.setImageResource(R.drawable.yiwancheng1);
				holder.statustext.setText("已完成");
			}else
			{
		
				holder.relativeLayout_down.setVisibility(View.VISIBLE);
				holder.relativeLayout_downOver.setVisibility(View.GONE);
				holder.downleft_txt.setText("已下载"+file.getFilelength());
				holder.downright_txt.setText("总容量"+file.getFilelength());
			    holder.statusimg.setImageResource(R.drawable.huancun1);
			    holder.statustext.setText("缓存中");

			}

			return view;
		}
	}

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
	}



	/**
	 * Must be called before any tap, check or delete, since each of them sends through this
	 * handler.
	 */
	public void setHandle(Handler handler) {
		this.handler=handler;
	}


	/**
	 * Toggles select-all, sets every flag to match, redraws, and reports the new count through
	 * checkViewChange.
	 */
	public void selectAll() {

		isselectAll=!isselectAll;
		for(int i=0;i<mAdapter.mChecked.size();i++)
		{
			mAdapter.mChecked.set(i, isselectAll);
		}
		mAdapter.notifyDataSetChanged();
		checkViewChange();
	}
	
	
	/**
	 * Sends the checked count as what=100 with the count in obj. Example: flags [false, true] give
	 * listItemID [1] and a count of 1; with select-all on, fileList.size() is sent without
	 * scanning.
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
	 * Ids are collected before deleting, because the reload changes positions; the fresh adapter
	 * resets mChecked and the row cache, and what=200 is sent only if something was deleted.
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
	 * Reloads the finished files and rebuilds the adapter, which discards the cached rows and
	 * resets checks from isselectAll; no message is sent.
	 */
	public void updateView() {
		initFileData();
		mAdapter = new MyListAdapter(fileList);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

}
