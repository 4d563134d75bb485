/*
 * Shows the device event log as a pull-to-refresh list that is filled page by page from local
 * broadcasts. A request for the event count gets a message 128 reply. That reply records
 * eventCount, asks for up to pageSize events from nextEventIndex and moves the index forward. Each
 * event then comes back as message 127: it is stored in EventMgr, added to the list if it matches
 * the filter, and ends the refresh. Message 3 restarts from index 1 when the fragment is visible.
 * The counters are static, so they last between fragment instances along with EventMgr's cache.
 */
package ru.dalrovel.ghost.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import util.log.Logger;

import ru.dalrovel.ghost.GhostApp;
import ru.dalrovel.ghost.adapters.InfoEventAdapter;
import ru.dalrovel.ghost.logs.Event;
import ru.dalrovel.ghost.model.EventMgr;
import ru.dalrovel.ghost.utils.AppHelper;
import ru.dalrovel.ghost.utils.BCTags;
import ru.dalrovel.ghost.utils.Prefs;
import ru.dalrovel.ghost.utils.ServiceProvider;
import ru.tecel.fancontrol.R;

public class EventLogFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ListView>{

	final int pageSize = 100;			
	/**
	 * One-based index of the next event to request; it goes past eventCount once every page has
	 * been asked for.
	 */
	static int nextEventIndex = 1;
	static int eventCount = 0;	
	InfoEventAdapter adapter;
	PullToRefreshListView pullToRefreshList;
	View progressView;
    
    private BroadcastReceiver receiver=new BroadcastReceiver() 
    {
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			
			int type=intent.getIntExtra(BCTags.extraMessage,-1);
			
			switch(type)
			{
						
			case 127:
			{
				Event event = (Event)intent.getSerializableExtra(BCTags.extraAttach);
				if(EventMgr.getInstance().addEvent(event))
				{
					if(adapter!=null)
					{											
						if(EventMgr.getInstance().matches(event, filterState))
						{
							adapter.addEvent(event);						
						}
					}
				}
				
				progressView.setVisibility(View.GONE);
				pullToRefreshList.onRefreshComplete();
				// Once the index is past the count, only pulling from the start is left, because
				// there are no older pages to load.
				if(nextEventIndex>eventCount)
				{				
					pullToRefreshList.setMode(Mode.PULL_FROM_START); 
				}
				else
				{
					pullToRefreshList.setMode(Mode.BOTH);
				}					
			}break;
			
			case 3:
			{
				if(isVisible())
				{
					resetCounters();
					progressView.setVisibility(View.VISIBLE);
					requestEventCount();
				}
			}break;
			
			
			case 128:
			{
				int newCount = intent.getIntExtra(BCTags.extraAttach,0);
				
				
				// Moves the index by how much the count grew, for example from 250 to 260 takes
				// index 101 to 111. It is skipped on the first reply, when eventCount is still 0.
				if(eventCount!=0)
				nextEventIndex += (newCount-eventCount);
				
				
				eventCount = newCount;
				
				// For example, eventCount 250 and index 201 request 50 events. Index 301 gives a
				// negative count, which goes to the else branch.
				int count = (int)Math.min(pageSize, eventCount - nextEventIndex+1);
				
				Logger.log("event_count = "+eventCount);
				
				if(count>0)
				{
					ServiceProvider.getInstance().sendGetEvents((short)nextEventIndex, (short)count);
					Logger.log("get_events = "+nextEventIndex+" "+count);
					// Moves forward by a full page even after a short last page. Index 301 is then
					// past 250, so the next reply sets PULL_FROM_START.
					nextEventIndex+=pageSize;					
					
				}
				else
				{
					progressView.setVisibility(View.GONE);
					pullToRefreshList.onRefreshComplete();
					if(nextEventIndex>eventCount)
					{				
						pullToRefreshList.setMode(Mode.PULL_FROM_START); 
					}
					else
					{
						pullToRefreshList.setMode(Mode.BOTH);
					}					
				}
			}break;
			}
		}
		
	};

	public EventLogFragment()
	{
	}
	
	public static void resetCounters()
	{
		nextEventIndex = 1;
		eventCount = 0;
	}
	
	private void requestEventCount()
	{
		ServiceProvider.getInstance().sendGetEventCount();
		Logger.log("sendGetEventCount");
	}

	/**
	 * Demo mode ignores pulls. Pulling from the start clears the cache and both counters, so the
	 * reload starts at index 1 whatever the count did meanwhile.
	 * Pulling from the end re-requests the count, and the reply fetches the next page.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		Mode mode = refreshView.getCurrentMode();
		if(AppHelper.isDemoMode())
		{
			return;
		}
		if(mode==Mode.PULL_FROM_START)
		{
			EventMgr.getInstance().clearEvents();			
			if(adapter!=null)
			{
				adapter.clear();
			}
			else
			{
				adapter = new InfoEventAdapter(getActivity());
				pullToRefreshList.getRefreshableView().setAdapter(adapter);
			}
			
			progressView.setVisibility(View.VISIBLE);
			
			resetCounters();
			
			requestEventCount();			
		}
		else if(mode==Mode.PULL_FROM_END) 
		{
			requestEventCount();				
		}
	}
	
	SparseBooleanArray filterState = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		
		
		View view = inflater.inflate(R.layout.info_event_screen, null);
						
		pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.infoEventListEvents);
		if(Prefs.isSmsEnabled() && view.findViewById(R.id.smsModeAlert)!=null)
		{
			view.findViewById(R.id.smsModeAlert).setVisibility(View.VISIBLE);
		}
		else
		{
			if(view.findViewById(R.id.smsModeAlert)!=null)
			{
				view.findViewById(R.id.smsModeAlert).setVisibility(View.GONE);
			}
		}
		
		if(AppHelper.isDemoMode())
		{
			pullToRefreshList.setMode(Mode.DISABLED);
		}
		else
		{
			pullToRefreshList.setMode(Mode.BOTH);
			pullToRefreshList.setOnRefreshListener(this);
		}
	
		progressView = view.findViewById(R.id.info_event_progress);
		
		adapter = new InfoEventAdapter(getActivity());
    	pullToRefreshList.getRefreshableView().setAdapter(adapter);
		
		ImageView fon = (ImageView)view.findViewById(R.id.disableFon);
		fon.setVisibility(Prefs.isSmsEnabled() ? View.VISIBLE : View.INVISIBLE);
		
		// Reuses the cached events when there are any. Otherwise it resets the counters and asks
		// for the count, unless SMS mode is on, where it only hides the spinner.
		if(EventMgr.getInstance().getEventCount()>0)
		{
			adapter.addEvents(EventMgr.getInstance().filterEvents(filterState));
			progressView.setVisibility(View.GONE);
		}
		else
		{
			adapter.clear();
			resetCounters();
			if(!Prefs.isSmsEnabled())
			{				
				progressView.setVisibility(View.VISIBLE);				
				requestEventCount();
			}
			else
			{
				progressView.setVisibility(View.GONE);
			}
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Registered before onCreateView asks for the count, so its answer is not missed; only
		// outside demo mode. onDestroy unregisters under the same condition.
		if(!AppHelper.isDemoMode())
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).registerReceiver(receiver,new IntentFilter(BCTags.uiIntentAction));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(receiver!=null)
		if(!AppHelper.isDemoMode())
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(receiver);
	}
	
	@Override
	public void onResume()
	{
		if(receiver!=null)
		if(AppHelper.isDemoMode())
		LocalBroadcastManager.getInstance(GhostApp.getAppContext()).unregisterReceiver(receiver);		
		
		// An emptied cache clears the list; otherwise the list is only redrawn.
		if(EventMgr.getInstance().getEventCount()==0) 
		{
			adapter.clear();
		}		
		else
		if(pullToRefreshList!=null)
		{
			pullToRefreshList.getRefreshableView().invalidate();
		}
		super.onResume();
	}
	
	
	
}
