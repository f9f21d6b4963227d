/*
 * Fetches a schedule list asynchronously through a provider of type T and shows it in a plain or
 * expandable list, with a date picker, pull-to-refresh and load-more on scroll. Subclasses create
 * the provider in setupScheduleAdapterProviders and pass it to setAdapterProvider. The provider
 * reports back through onAsyncCallSuccess or onAsyncCallError, which attach the adapter, clear
 * every progress indicator and update the empty view. The calendar field holds the selected date,
 * which the dialog, refresh and every request share. savedTimeStamp records the last successful
 * load, so onResume reloads once data is older than five minutes or the list is empty. The
 * provider must be set before onPause or any request, because those use it directly.
 */
package com.weldaza.fma.views.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.listeners.AsyncListProviderListener;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class ScheduleMainAbstract<T extends AsyncListAdapterProvider<?, ?>> extends FMAListFragment implements AsyncListProviderListener,
		ExpandableListView.OnChildClickListener {

    /**
     * Argument key for the serialized MBOTab. Arguments take precedence over saved state.
     */
    public static final String ARG_TAB_DATA = "ScheduleMainAbstract.ARG_TAB_DATA";
    /**
     * Only the presence of this key matters. It forces one reload and is then removed, so a later
     * view recreation does not reload again.
     */
    public static final String ARG_RELOAD_DATA = "ScheduleMainAbstract.ARG_RELOAD_DATA";

    private static final String SAVED_MBO_TAB = "ScheduleMainAbstract.SAVED_MBO_TAB";
    private static final String SAVED_STATE_TIMESTAMP = "ScheduleMainAbstract.SAVED_STATE_TIMESTAMP";
    private static final String SAVED_CALENDAR_DATE = "ScheduleMainAbstract.SAVED_CALENDAR_DATE";
    
    // 5 minutes expressed in milliseconds
    private static final int MAX_LIFE_TIME = 60000 * 5;

    /**
     * Wall-clock milliseconds of the last successful load. Zero means no load has happened yet,
     * which the age test in onResume skips.
     */
    private long savedTimeStamp;
    /**
     * Set before loadMoreResults and cleared by either callback, by onPause or by setLoadingMore.
     * It blocks repeated load-more triggers and suppresses the modal progress dialog.
     */
    private boolean loadingMore;
    protected MBOTab tabData;
    
    protected SwipeRefreshLayout refreshLayout;
    protected ImageView filterButton;
    protected IconTextView calendarButton;
    
    /**
     * The selected date. It starts at the current time, can be restored from saved state and is
     * changed by the date dialog.
     */
    private Calendar calendar;
    
    private TextView emptyView;
    
    private T adapterProvider;
    private CredentialsManager credentialsManager;
    private CalendarDatePickerDialog dateDialog; 
    
    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener =
            new CalendarDatePickerDialog.OnDateSetListener() {
                public void onDateSet(CalendarView view, int year, int monthOfYear,
                        int dayOfMonth) {
                	changeStartDate(dayOfMonth, monthOfYear, year);
                }
            };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		calendar = Calendar.getInstance();
		credentialsManager = getFMAApplication().getCredentialsManager();
	}
	
	protected int getViewResource() {
		return R.layout.fragment_schedule;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getViewResource(), container, false);
        Contact contact = null;
        if (credentialsManager != null && credentialsManager.getGymInfo() != null) {
            contact = credentialsManager.getGymInfo().getContact();
        }
        if (contact != null) {
            getActivity().setTitle(contact.getTitle());
        }
        boolean reloadData = false;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_TAB_DATA)) {
            tabData = (MBOTab) getArguments().getSerializable(ARG_TAB_DATA);
            if (args.containsKey(ARG_RELOAD_DATA)) {
                reloadData = true;
                // With now = T, savedTimeStamp becomes T − 300001, so the age in onResume exceeds
                // 300000 even at the same instant.
                updateCurrentTimeStamp();
                // mark the data as expired so that onResume reloads the list adapter
                savedTimeStamp -= MAX_LIFE_TIME + 1;
                args.remove(ARG_RELOAD_DATA);
            }
        }

        if (savedInstanceState != null) {
            savedTimeStamp = savedInstanceState.getLong(SAVED_STATE_TIMESTAMP);

            if (tabData == null && savedInstanceState.containsKey(SAVED_MBO_TAB)) {
                tabData = (MBOTab) savedInstanceState.getSerializable(SAVED_MBO_TAB);
            }

            // When a reload was requested, the saved date is ignored and the calendar keeps the
            // current time.
            if (!reloadData && savedInstanceState.containsKey(SAVED_CALENDAR_DATE)) {
                calendar.setTimeInMillis(savedInstanceState.getLong(SAVED_CALENDAR_DATE));
            }
        }

        setupListView(v);
        setupEmptyList(v);

        // The first view creation asks the subclass for a provider. When the fragment instance
        // outlives its view, the existing provider is given the current tab and activity instead.
        if (adapterProvider == null) {
            setupScheduleAdapterProviders();
        } else {
            adapterProvider.setMboTab(tabData);
            adapterProvider.setContext(getActivity());
        }
        createTitleBarCustomButtons();
        return v;
	}

	@Override
    public void onResume() {
        super.onResume();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.showActionBarCustomView();

        long currentTimeStamp = Calendar.getInstance().getTime().getTime();

        // A view made again (after Back) gets the kept expandable adapter.
        if (expandableListAdapter != null && ((ExpandableListView) getListView()).getExpandableListAdapter() == null) {
            setListAdapter((ExpandableListAdapter) expandableListAdapter);
        }

        // Re-attaches the listener and context that onPause cleared, and hands the provider the
        // current adapter, which may be null.
        T adapterProvider = getAdapterProvider();
        if (adapterProvider != null) {
            adapterProvider.setContext(getActivity());
            adapterProvider.setAsyncListAdapterListener(this);
            adapterProvider.setAdapter(getListAdapter());
        }

        int count = 0;
        if (getListAdapter() != null) {
            count = getListAdapter().getCount();
        }

        // Example: last load at 10:00:00.000 and resume at 10:05:01.000 gives 301000 > 300000, so
        // a reload happens. An empty or missing adapter always reloads, which covers the first
        // show when savedTimeStamp is 0.
        if ((savedTimeStamp > 0 && currentTimeStamp - savedTimeStamp > MAX_LIFE_TIME) || count == 0) {
            asyncGetListAdapter(calendar.getTime());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three values are what onCreateView restores.
        outState.putSerializable(SAVED_MBO_TAB, tabData);
        outState.putLong(SAVED_STATE_TIMESTAMP, savedTimeStamp);
        outState.putLong(SAVED_CALENDAR_DATE, calendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onPause() {
		super.onPause();
				
		MainNavigationActivity activity = (MainNavigationActivity) getActivity();

		// Stops any in-flight request and resets every loading indicator, so nothing stays
		// spinning while paused.
		adapterProvider.cancelRequest();
		refreshLayout.setRefreshing(false);
		
		getDialogHelper().hideModalProgressDialog();
		loadingMore = false;
		activity.hideActionBarCustomView();
		
		// onResume sets the listener and context again.
		getAdapterProvider().setAsyncListAdapterListener(null);
		getAdapterProvider().setContext(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The provider maps the row to a destination fragment. Null means the row does not
		// navigate.
		Fragment nextFragment = adapterProvider.getFragmentFromListPosition(l, position);
		FragmentActivity parent = getActivity();
		
		if (nextFragment != null) {
			((MainNavigationActivity)parent).addFragmentToStack(nextFragment);				
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Fragment nextFragment = adapterProvider.getFragmentFromListPosition(parent, groupPosition, childPosition);
		FragmentActivity activity = getActivity();
		
		if (nextFragment != null) {
			((MainNavigationActivity)activity).addFragmentToStack(nextFragment);
		}
		
		// Returns true so the click counts as handled even when no fragment is pushed.
		return true;
	}
	
	public TextView getEmptyView() {
		return emptyView;
	}
	
	/**
	 * Hides the list only when an empty view exists and the adapter is non-null and empty. A null
	 * adapter keeps the list visible.
	 */
	protected void updateEmptyView() {
		boolean showListView = true;
		
		if (emptyView != null && getListAdapter() != null) {
			if (getListAdapter().isEmpty()) {
				showListView = false;		
			}				
		}
			
		getListView().setVisibility(showListView ? View.VISIBLE : View.GONE);
		
		if (emptyView != null) {
			emptyView.setVisibility(showListView ? View.GONE : View.VISIBLE);
		}
	}
	
	protected void setupEmptyList(View v) {
		emptyView = (TextView) v.findViewById(R.id.empty);

		if (emptyView != null) {
			IconDrawable emptyIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
					.colorRes(R.color.menuPrimaryText).sizeDp(150);
			emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

			// Stays hidden until updateEmptyView decides otherwise.
			emptyView.setVisibility(View.GONE);
		}
	}
	
	private void setupListView(View v) {
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction,
                R.color.contactAction);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads for the selected date. Because the layout is already refreshing,
                // asyncGetListAdapter shows no modal dialog.
                asyncGetListAdapter(calendar.getTime());
            }
        });

        final ListView listView = (ListView) v.findViewById(android.R.id.list);
        final View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer_loading, listView, false);
        // A non-selectable footer that serves as the load-more indicator.
        listView.addFooterView(footerView, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When every item, footer included, fits on screen, nothing is left to scroll to,
                // so the indicator is hidden.
                int loaderVisibility = visibleItemCount == totalItemCount ? View.GONE : View.VISIBLE;
                footerView.setVisibility(loaderVisibility);

                // Example: with 20 items the threshold is 14. Showing rows 8 to 13 (first 8, count
                // 6) reaches 14 and triggers load-more, but only if no refresh or load-more is
                // running and the adapter has rows.
                int lastKnownPosition = (firstVisibleItem + visibleItemCount);
                int startLoadingAtPosition = (int) (totalItemCount * 0.7);
                boolean isEmptyAdapter = view.getAdapter() == null || view.getAdapter().isEmpty();

                if (lastKnownPosition >= startLoadingAtPosition && totalItemCount > 0 && !refreshLayout.isRefreshing()
                        && !loadingMore && !isEmptyAdapter) {
                    // Set before the call so the scroll events that follow do not trigger again.
                    loadingMore = true;
                    loadMoreResults();
                }
            }
        });

    }
	    
    public boolean isLoadingMore() {	   
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }
		
	protected void showCalendar(boolean showButton) {
		if (calendarButton != null) {
			calendarButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Installs the custom action bar layout on every view creation and wires its buttons. The
	 * filter button is hidden unless a subclass overrides setupFilterButton.
	 */
	private void createTitleBarCustomButtons() {	
		MainNavigationActivity activity = (MainNavigationActivity) getActivity();
		
		activity.setActionBarCustomView(R.layout.schedule_custom_navigation);
		
		View customNav = activity.getActionBarCustomView();
		
		calendarButton = (IconTextView) customNav.findViewById(R.id.schedule_calendar);
		calendarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCreateDateDialog().show();
			}
		});
		
		filterButton = (ImageView) customNav.findViewById(R.id.schedule_filter);
		setupFilterButton();	
	}
	
	protected void setupFilterButton() {
		filterButton.setVisibility(View.GONE);
	}
	
	/**
	 * The dialog is built once and reused. On reuse it is moved to the current calendar date, and
	 * the month is zero-based as in Calendar.MONTH.
	 */
	protected Dialog onCreateDateDialog() {
		if (dateDialog == null) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(calendar.getTime());
			int mYear = cal.get(Calendar.YEAR);
	        int mMonth = cal.get(Calendar.MONTH);
	        int mDay = cal.get(Calendar.DAY_OF_MONTH);
			dateDialog = new CalendarDatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
		} else {
			int mYear = calendar.get(Calendar.YEAR);
	        int mMonth = calendar.get(Calendar.MONTH);
	        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
			dateDialog.updateDate(mYear, mMonth, mDay);
		}
		return dateDialog;
	}
	
	private void changeStartDate(int day, int month, int year) {
		// The dialog's zero-based month goes straight into GregorianCalendar, giving local
		// midnight of the picked day.
		Date selectedDate = new GregorianCalendar(year, month, day).getTime();
		
		onDateChanged(selectedDate);
	}
	
	protected abstract void setupScheduleAdapterProviders();
	
	public T getAdapterProvider() {
		return adapterProvider;
	}
	
	public void setAdapterProvider(T adapterProvider) {
		this.adapterProvider = adapterProvider;
		adapterProvider.setAsyncListAdapterListener(this);
		adapterProvider.setDateParam(calendar.getTime());
	}
	
	/**
	 * Hook for subclasses. loadingMore stays true until a provider callback, onPause or
	 * setLoadingMore clears it.
	 */
	protected void loadMoreResults() { }
	
	/**
	 * A null date leaves the provider's current date parameter in place.
	 */
	protected void asyncGetListAdapter() {
		asyncGetListAdapter(null);	
	}
	
	protected void asyncGetListAdapter(Date date) {
        // pull-to-refresh and load-more show their own indicators, so the modal progress is only for other loads
        if (!refreshLayout.isRefreshing() && !loadingMore) {
            getDialogHelper().showModalProgressDialog();
        }
		if (date != null) {
			adapterProvider.setDateParam(date);
		}
		adapterProvider.startRequest();
	}
	
	/**
	 * Makes the picked date the fragment's date and requests data for it.
	 */
	protected void onDateChanged(Date date) {
        CalendarHelper.setToMidnight(calendar);
		calendar.setTime(date);
		asyncGetListAdapter(date);
	}
	
	// AsyncListProviderListener methods

	@Override
	public void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> provider, ListAdapter adapter) {
		// Records the load time that the age test in onResume uses.
		loadingMore = false;
		updateCurrentTimeStamp();

        // The adapter is attached only once. Later responses leave the attached adapter in place,
        // and the provider received that adapter through setAdapter in onResume.
        if (getListAdapter() == null) {
            // An expandable list needs the ExpandableListAdapter overload, so the provider's
            // adapter must implement both interfaces for this cast. The adapter is also kept for
            // getListAdapter.
            if (getListView() instanceof ExpandableListView) {
                setListAdapter((ExpandableListAdapter) adapter);
                expandableListAdapter = adapter;
            } else {
                setListAdapter(adapter);
            }
        }
		updateEmptyView();

		getDialogHelper().hideModalProgressDialog();
		refreshLayout.setRefreshing(false);
	}
	
	// ListFragment cannot hold an expandable adapter, so it is kept here for getListAdapter.
	private ListAdapter expandableListAdapter;

	@Override
	public ListAdapter getListAdapter() {
		// Prefers the kept expandable adapter, since the base class does not hold it.
		return expandableListAdapter != null ? expandableListAdapter : super.getListAdapter();
	}

	/**
	 * Attaches the adapter and routes child clicks to onChildClick.
	 */
	private void setListAdapter(ExpandableListAdapter adapter) {
   		if (getListView() != null) {
			((ExpandableListView) getListView()).setAdapter(adapter);
			((ExpandableListView) getListView()).setOnChildClickListener(this);
   		}
	}

	@Override
	public void onAsyncCallError(AsyncListAdapterProvider<?, ?> provider, String errorMessage) {
		// The empty view reflects whatever adapter is already attached. The error dialog then
		// replaces the progress dialog.
		updateEmptyView();
		loadingMore = false;

		getDialogHelper().hideModalProgressDialog();
		getDialogHelper().showConnectionErrorDialog();
		refreshLayout.setRefreshing(false);
	}

	public CredentialsManager getCredentialsManager() {
		return credentialsManager;
	}

	public Calendar getCalendar() {
		return calendar;
	}

    /**
     * Milliseconds since the epoch, compared in onResume against MAX_LIFE_TIME.
     */
    protected void updateCurrentTimeStamp() {
        this.savedTimeStamp = Calendar.getInstance().getTime().getTime();
    }
}
