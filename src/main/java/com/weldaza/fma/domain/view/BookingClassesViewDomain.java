package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.OnlineCapacityCheckResponse;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncOnlineCapacityCheckRequest;
import com.weldaza.fma.server.api.xml.AsyncRemoveClientFromClassRequest;
import com.weldaza.fma.server.api.xml.AsyncRemoveWaitlistRequest;
import com.weldaza.fma.server.api.xml.AsyncUpdateClientVisitsRequest;
import com.weldaza.fma.util.AnalyticsManager;
import com.weldaza.fma.util.CalendarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Booking classes view domain.
 *
 */
public class BookingClassesViewDomain extends
    AbstractBookingViewDomain<AddClientsToClassesResponse, BookingClassesViewDomain.BookingClassesDomainListener> {

  // Volley requests objects.
  private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
  private AsyncGetClassesRequest asyncGetClassesRequest;
  private AsyncGetClassScheduleRequest asyncGetClassScheduleRequest;
  private AsyncUpdateClientVisitsRequest mAsyncUpdateClientVisitsRequest;
  private AsyncGetClientScheduleRequest mAsyncGetClientScheduleRequest;
  private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;
  private AsyncOnlineCapacityCheckRequest mOnlineCapacityCheckRequest;
  private AsyncRemoveClientFromClassRequest asyncRemoveClientFromClassRequest;
  private AsyncRemoveWaitlistRequest asyncRemoveWaitlistRequest;


  /**
   * Public constructor using [@link Activity]
   *
   * @param pActivity the [@link Activity] instance
   */
  public BookingClassesViewDomain(Activity pActivity, CredentialsManager credMgr,
                                  BookingClassesDomainListener listener) {
    super(pActivity, credMgr, listener);
  }

  /**
   * Public constructor using [@link Fragment]
   *
   * @param pFragment the [@link Fragment] instance
   */
  public BookingClassesViewDomain(Fragment pFragment, CredentialsManager credMgr,
                                  BookingClassesDomainListener listener) {
    super(pFragment, credMgr, listener);
  }

  /**
   * Runs the add request prepared by bookClasses. The field is null if bookClasses was never
   * called or its request already finished, since both callbacks clear it; the listener then gets
   * a retry error rather than a silent no-op.
   */
  @Override
  protected void proceedWithBooking() {
    // Pending is set first so the flag is raised before any request starts, and it is lowered
    // again straight away on the null path.
    setRequestPending(true);
    if (asyncAddClientsToClassesRequest != null) {
      asyncAddClientsToClassesRequest.execute();
    } else {
      setRequestPending(false);
      if (getListener() != null) {
        ApplicationException error = new ApplicationException(Application.getInstance().
                getString(R.string.retry));
        getListener().bookingFinishedWithErrors(error);
      }
    }
  }

  /**
   * Removes a client from the waitlist for the yielded class
   */
  public void removeFromWaitlist(final Integer classID, final Long waitlistID) {
    // The waitlist ID goes to the request as text; a null waitlistID becomes the string "null".
    setRequestPending(true);
    asyncRemoveWaitlistRequest =
            new AsyncRemoveWaitlistRequest(String.valueOf(waitlistID),
                    new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                asyncRemoveWaitlistRequest = null;
                setRequestPending(false);
                if (getListener() != null) {
                  getListener().removeFromWaitlistFinishedWithErrors(error);
                }
              }
            }, new Response.Listener<BaseMindBodyResponse>() {
              @Override
              public void onResponse(BaseMindBodyResponse response) {
                asyncRemoveWaitlistRequest = null;
                setRequestPending(false);
                // Analytics are recorded only when a response arrives, on success and on an
                // unsuccessful status alike; network errors are reported to the listener and are
                // not tracked.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("classID",String.valueOf(classID));
                parameters.put("waitlistEntryID",String.valueOf(waitlistID));
                parameters.put("API response Status",response.getStatus());
                if (response.isSuccess()) {
                  if (getListener() != null) {
                    getListener().removeFromWaitlistFinished();
                  }
                } else {
                  // The server message is logged only on failure, so success events carry just the
                  // IDs and status.
                  parameters.put("ErrorMessage",response.getMessage());
                  if (getListener() != null) {
                    getListener().removeFromWaitlistFinishedWithErrors(new ApplicationException(response.getMessage()));
                  }
                }
                AnalyticsManager.getInstance().trackEvent("RemoveWaitlist", parameters);
              }
            });
    asyncRemoveWaitlistRequest.execute();
  }

  /**
   * Removes a client from the selected class.
   * @param clientID The Client's id that will be removed from the class.
   * @param classId The chosen class ID.
   * @param isLateCancel Should the late cancel option be considered?
   */
  public void removeClientFromClass(String clientID, final Integer classId, final boolean isLateCancel, final boolean sendEmailPreference) {
    // Each call replaces the stored request without cancelling the previous one, so overlapping
    // removals each report back to the listener.
    setRequestPending(true);
    asyncRemoveClientFromClassRequest =
            new AsyncRemoveClientFromClassRequest(clientID, classId, isLateCancel, sendEmailPreference,
                    new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                        asyncRemoveClientFromClassRequest = null;
                        setRequestPending(false);
                        if (getListener() != null) {
                          // The listener contract allows a null error, and network failures always
                          // pass null here rather than the VolleyError.
                          getListener().removeClientFromClassFinishedWithErrors(null);
                        }
                      }
                    }, new Response.Listener<GetClassesResponse>() {
              @Override
              public void onResponse(GetClassesResponse response) {
                asyncRemoveClientFromClassRequest = null;
                setRequestPending(false);
                Map<String, String> parameters = new HashMap<>();
                parameters.put("classID",String.valueOf(classId));
                parameters.put("lateCancel",String.valueOf(isLateCancel));
                parameters.put("API response Status",response.getStatus());
                if (response.isSuccess()) {
                  // A successful response is expected to hold at least one class; an empty list
                  // throws here before the listener is told.
                  ClassData returnedClass = response.getClasses().get(0);

                  if (getListener() != null) {
                    getListener().removeClientFromClassFinished(returnedClass, isLateCancel);
                  }
                } else {
                  ApplicationException exception;
                  // A late-cancel warning is not treated as an error. The listener is asked to
                  // confirm instead, and the caller can retry with isLateCancel set to true. The
                  // analytics event is still recorded below with the error message.
                  if (response.getHumanizedMessageResource() == R.string.class_late_cancel_warning_msg) {
                    if (getListener() != null) {
                      getListener().removeClientFromClassRequestLateCancel();
                    }
                  } else {
                    if (response.getHumanizedMessageResource() == R.string.class_cancel_not_allowed) {
                      // When a contact phone number is configured, a "call us" line is put ahead
                      // of the generic not-allowed text, giving "call-us line\nnot-allowed text".
                      // Without a number, only the generic text is shown.
                      String phoneNumber = CredentialsManager.getInstance().getGymInfo().getContact().getPhone();
                      String message = "";

                      if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        message = Application.getInstance().getString(R.string.class_cancel_not_allowed_call_us, phoneNumber) + "\n";
                      }

                      message += Application.getInstance().getString(R.string.class_cancel_not_allowed);
                      exception = new ApplicationException(message);
                    } else {
                      exception = new ApplicationException(response.getMessage());
                    }

                    if (getListener() != null) {
                      getListener().removeClientFromClassFinishedWithErrors(exception);
                    }
                  }
                  // Runs for both the late-cancel and error branches, so every unsuccessful status
                  // is logged with the server message.
                  parameters.put("ErrorMessage",response.getMessage());
                }
                AnalyticsManager.getInstance().trackEvent("RemoveClientsFromClasses", parameters);
              }
            });
    asyncRemoveClientFromClassRequest.execute();
  }

  /**
   * Prompt the booking process for a class.
   * @param classIds The Class ID's.
   * @param isWaitList Flag to identify if the add is associated
   *                      to a waitlist (true if it is
   *                      associated, otherwise false).
   * @param sendEmailPreference The email preference for the booking, coming from the settings preference activity
   */
  public void bookClasses(final Integer[] classIds, boolean isWaitList, final boolean sendEmailPreference) {
    // The pending flag stays raised until one of the callbacks below lowers it.
    setRequestPending(true);
    // The request is only built and stored here, not executed. proceedWithBooking runs it, and
    // until then the field is what that method checks.
    asyncAddClientsToClassesRequest =
            new AsyncAddClientsToClassesRequest(classIds, isWaitList, sendEmailPreference,
                    new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                        asyncAddClientsToClassesRequest = null;
                        setRequestPending(false);
                        if (getListener() != null) {
                          getListener().bookingFinishedWithErrors(error);
                        }
                      }
                    }, new Response.Listener<AddClientsToClassesResponse>() {
          @Override
          public void onResponse(AddClientsToClassesResponse response) {
            asyncAddClientsToClassesRequest = null;
            setRequestPending(false);
            if (getListener() != null) {
              getListener().bookClassesFinished(classIds, isWaitList, response);
            }
          }
        });
    // Hands off to the inherited flow instead of executing directly, so a booking always passes
    // through proceedWithBooking.
    startFetchingInfo();
  }

  /**
   * Retrieve the updated class data for the yielded class, reporting to the listener of this domain.
   * @param classData The info about the class to be detailed.
   */
  public void retrieveClassData(ClassData classData)
  {
    retrieveClassData(classData, getListener());
  }

  /**
   * Retrieve the updated class data for the yielded class.
   * @param classData The info about the class to be detailed.
   * @param listener  The interested party to handle the result of this operation.
   */
  public void retrieveClassData(ClassData classData, final BookingClassesDomainListener listener)
  {
    // Any earlier class lookup is cancelled so only the latest result reaches a listener. This
    // field is shared with asyncGetClassesWithDescriptionId, so either method cancels the other's
    // lookup.
    if (asyncGetClassesRequest != null) {
      asyncGetClassesRequest.cancel();
    }
    setRequestPending(true);
    asyncGetClassesRequest = new AsyncGetClassesRequest(classData.getId(), classData.getStartDateTime(), new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        asyncGetClassesRequest = null;
        setRequestPending(false);
        // The listener given here may differ from the domain's own listener, and a null listener
        // simply drops the result.
        if (listener != null) {
          listener.retrieveClassDataFinishedWithErrors(error);
        }
      }
    }, new Response.Listener<GetClassesResponse>() {
      @Override
      public void onResponse(GetClassesResponse response) {
        asyncGetClassesRequest = null;
        setRequestPending(false);
        // We need to ensure the request was a success before taking any action based on the response.
        if(response.isSuccess()) {
          if (listener != null) {
            listener.retrieveClassDataFinished(response.getClasses());
          }
        }
        else {
          // notify listener of failure.
          if (listener != null) {
            listener.retrieveClassDataFinishedWithErrors(new ApplicationException(Application.getInstance().getString(R.string.server_data_error)));
          }
        }
      }
    });
    asyncGetClassesRequest.execute();
  }

  /**
   * Get a [@link ClassSchedule] for the configured [@link ClassData] retrieved in a previous operation.
   * This request is async operation and listeners will be informed with the info as soon as the request finishes.
   * @param classData The [@link ClassData] info retrieved after the GetClass operation.
   */
  public void getClassSchedule(ClassData classData)
  {
    // The schedule is looked up by its schedule ID within the class's start and end times.
    Integer classScheduleID =  classData.getClassScheduleId();
    setRequestPending(true);
    asyncGetClassScheduleRequest = new AsyncGetClassScheduleRequest(classScheduleID, classData.getStartDateTime(), classData.getEndDateTime(),
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            asyncGetClassScheduleRequest = null;
            setRequestPending(false);
            if (getListener() != null) {
              getListener().retrieveClassDataFinishedWithErrors(error);
            }
          }
        }, new Response.Listener<GetClassScheduleResponse>() {
      @Override
      public void onResponse(GetClassScheduleResponse response) {
        setRequestPending(false);
        // A successful status with no schedule is treated like a failure and reported as "no
        // classes detected".
        if (response.isSuccess() && response.getClassSchedule() != null) {
          if (getListener() != null) {
            getListener().retrieveClassScheduleSuccess(response.getClassSchedule());
          }
        } else {
          if (getListener() != null) {
            ApplicationException error = new ApplicationException(Application.getInstance().
                getString(R.string.dialog_no_classes_detected));
            getListener().retrieveClassDataFinishedWithErrors(error);
          }
        }
      }
    });
    asyncGetClassScheduleRequest.execute();
  }

  /**
   * Retrieve class data from an specific date range and books the classes matching the user's schedule.
   * @param credentialsManager - The credentials manager holding the gym info
   * @param selectedDates - It's the schedule chosen by the user.
   */
  public void asyncGetClassesWithDescriptionId(final CredentialsManager credentialsManager, final List<Date> selectedDates, Date startDateTime, Date endDateTime,
                                               Integer classDescriptionId, final Integer classScheduleId) {
    // Cancels a pending lookup from either this method or retrieveClassData, because they share
    // the request field.
    if (asyncGetClassesRequest != null) {
      asyncGetClassesRequest.cancel();
    }

    final GymSettings settings;

    if (credentialsManager.getGymInfo() != null)
      settings = credentialsManager.getGymInfo().getSettings();
    else settings = null;


    // Workshops are excluded only when gym settings exist and turn them off; with no gym info they
    // are included.
    final boolean excludeWorkshops = (settings != null && !settings.getShowWorkshopsInClassesTab()) ? true :false;
    // Canceled classes are always left out, so they can never be booked by the recurring flow.
    final boolean hideCanceledClasses = true;
    setRequestPending(true);
    asyncGetClassesRequest = new AsyncGetClassesRequest(excludeWorkshops, hideCanceledClasses, startDateTime, endDateTime, classDescriptionId, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        asyncGetClassesRequest = null;
        setRequestPending(false);
        if (getListener() != null) {
          getListener().retrieveClassDataFinishedWithErrors(error);
        }
      }
    }, new Response.Listener<GetClassesResponse>() {
      @Override
      public void onResponse(GetClassesResponse response) {
        // The pending flag is deliberately not lowered here on the booking path; bookClasses keeps
        // it raised until the add request completes. It is lowered only in the empty branch below.
        asyncGetClassesRequest = null;
        List<ClassData> classes = response.getClasses();
        List<ClassData> filteredClasses = new ArrayList<>();

        if (classes.size() > 0) {
          for (ClassData classData : classes) {
            // A null classScheduleId matches every class, so only the selected dates filter the
            // results.
            if ( (classScheduleId == null || classScheduleId.equals(classData.getClassScheduleId()))
                && isClassDataInSelectedRecurrentPeriod(classData, selectedDates)) {
              filteredClasses.add(classData);
            }
          }
        }

        // Sorting by date means the IDs sent for booking are in chronological order, whatever
        // order the server returned them in.
        Collections.sort(filteredClasses, GetClassesResponse.getClassDataComparatorByDate());
        int size = filteredClasses.size();
        Integer[] classesId = new Integer[size];
        for (int i = 0; i < size; i++) {
          ClassData classData = filteredClasses.get(i);
          classesId[i] = classData.getId();
        }

        if (size > 0) {
          String prefEmailConfirmation = Application.getInstance().getString(R.string.preference_key_email_confirmation);
          // The email-confirmation preference defaults to true when the user never set it.
          boolean sendEmailPreference = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean(prefEmailConfirmation, true);
          // Bookings made through the recurring flow are never sent to the waitlist.
          bookClasses(classesId, false, sendEmailPreference);
        } else {
          ApplicationException error = new ApplicationException(Application.getInstance().
              getString(R.string.dialog_no_classes_detected));
          setRequestPending(false);
          if (getListener() != null) {
            getListener().retrieveClassDataFinishedWithErrors(error);
          }
        }
      }
    });
    asyncGetClassesRequest.execute();
  }

  /**
   * Filters out a class from the result set due the response is fetching all classes from a date range.
   * It will filter those classes that doesn't belong to the selection done by the schedule chosen by the user.
   * If pClassData is in selectedDates, it will return true, otherwise false.
   * @param pClassData The class from the response.
   * @param selectedDates The schedule chosen by the user.
   * @return Is pClassData in selectedDates?
   */
  public static boolean isClassDataInSelectedRecurrentPeriod(ClassData pClassData, List<Date> selectedDates) {

    // The class start is compared with seconds and milliseconds set to zero, because the recurring
    // dates carry only hour and minute. For example, a class at 09:30:15 matches a selected
    // 09:30:00 on the same day.
    Date pClassTime = pClassData.getStartDateTime();
    Calendar pClassCalendar = new GregorianCalendar();
    pClassCalendar.setTime(pClassTime);
    pClassCalendar.set(Calendar.SECOND, 0);
    pClassCalendar.set(Calendar.MILLISECOND, 0 );
    boolean isInSelectedDates = false;

    // An empty or non-matching list gives false. The match must be exact to the minute in the
    // default time zone, and the loop stops at the first equal date.
    for (Date date : selectedDates) {
      isInSelectedDates |= (pClassCalendar.getTime().equals(date));
      if (isInSelectedDates)
      {
        break;
      }
    }
    return isInSelectedDates;
  }

  /**
   * Extracts a [@link List] of Dates matching the specified period and schedules.
   * @param daysOfWeekArray Days of the week abbreviated using characters
   * @param everyAmountValue The frequency of the event measured in an int. (e.g. every 2 weeks, if they chose this option, there would be a value of "2" here).
   * @param daysOfWeekSelectionArray An array of boolean values. These values indicate which checkboxes (of the days of the week) were checked. This array CORRESPONDS to the {@code daysOfWeekArray} array.
   * @param everyKindValue Indicates the kind of frequency chosen (either "weeks" or months).
   * @param classSchedule Class schedule data used to get some settings, for example, the start time.
   * @param startDate The start date. Differently than [@link ClassSchedule.startTime], this has the year and month correctly set in the created date-time for the recurring data. It's time is not setted and must be get from the target class' time.
   * @param endDate The end date. Its time is moved to the end of that day.
   * @return [@link List] of [@link Date] matching the selected recurrent period.
   */
  public static List<Date> getRecurringDates(String[] daysOfWeekArray, String everyAmountValue, boolean[] daysOfWeekSelectionArray, String everyKindValue
      , ClassSchedule classSchedule, Date startDate, Date endDate) {

    List<Date> recurringDates = new ArrayList<Date>();

    // The end is moved to the last moment of its day, so a class on the end date itself is still
    // included.
    Calendar startDateCalendar = new GregorianCalendar(), startTimeCalendar = new GregorianCalendar(), endDateTimeCalendar = new GregorianCalendar();
    endDateTimeCalendar.setTime(endDate);
    CalendarHelper.setToMaximumTimeOfDay(endDateTimeCalendar);
    startTimeCalendar.setTime(classSchedule.getStartTime());
    // Throws NumberFormatException if everyAmountValue is not an integer.
    int every = Integer.valueOf(everyAmountValue);
    String weeks = Application.getInstance().getString(R.string.class_signup_weeks);
    // daysOfWeekSelectionArray must be at least as long as daysOfWeekArray, or the loop below
    // throws.
    String[] selectedDaysArray, tempSelection = new String[daysOfWeekArray.length];
    int j = 0;

    // Keeps only the checked day labels, in their original order. For example, labels Mon–Sun with
    // Mon and Thu checked give [Mon, Thu].
    for(int i = 0; i < daysOfWeekArray.length; i++) {
      if(daysOfWeekSelectionArray[i]) {
        tempSelection[j] = daysOfWeekArray[i];
        j++;
      }
    }

    selectedDaysArray = new String[j];
    System.arraycopy(tempSelection, 0, selectedDaysArray, 0, selectedDaysArray.length);

    // Dates are collected one weekday at a time, so the list is grouped by weekday rather than
    // sorted by date. With Mon and Thu, all Mondays come first, then all Thursdays.
    for(String dayOfWeek : selectedDaysArray) {
      startDateCalendar.setTime(startDate);
      CalendarHelper.setToMidnight(startDateCalendar);
      // Each pass restarts from startDate at the class's hour and minute, with seconds cleared by
      // setToMidnight. This matches the minute precision used in
      // isClassDataInSelectedRecurrentPeriod.
      startDateCalendar.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
      startDateCalendar.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));
      moveCalendarUntilNextDayOfWeek(startDateCalendar, dayOfWeek);

      // A weekday whose first occurrence falls after the end yields no dates, and an empty
      // selection gives an empty list.
      while (startDateCalendar.compareTo(endDateTimeCalendar) <= 0) {
        recurringDates.add(startDateCalendar.getTime());
        // everyKindValue is compared with the localized "weeks" label; any other value is treated
        // as months.
        if (weeks.equals(everyKindValue)) {
          startDateCalendar.add(Calendar.WEEK_OF_YEAR, every);
        } else {
          // A "month" is counted as four weeks, not a calendar month. With every = 1, dates fall
          // 28 days apart; with every = 2, they fall 56 days apart.
          startDateCalendar.add(Calendar.WEEK_OF_YEAR, 4*every);
        }
      }
    }

    return recurringDates;
  }

  /**
   * Increases the Calendar object until its day of week matches the informed day.
   * @param c the calendar to be increased
   * @param dayOfWeek the target day of week
   */
  private static void moveCalendarUntilNextDayOfWeek(Calendar c, String dayOfWeek) {
    while(true) {
      // The match uses the default locale's short weekday name (%ta), ignoring case. dayOfWeek
      // must be such a name, or this loop never ends. If the start day already matches, the
      // calendar is left unchanged.
      if (String.format("%ta", c.getTime()).equalsIgnoreCase(dayOfWeek)) {
        break;
      } else c.add(Calendar.DATE, 1);
    }
  }

  /**
   * Checks in the yielded visit.
   */
  public void checkInVisit(long visitId) {
    // A check-in still in flight is cancelled so only the latest visit's result is reported.
    if (mAsyncUpdateClientVisitsRequest != null) {
      mAsyncUpdateClientVisitsRequest.cancel();
    }
    setRequestPending(true);
    mAsyncUpdateClientVisitsRequest = new AsyncUpdateClientVisitsRequest(visitId, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        setRequestPending(false);
        mAsyncUpdateClientVisitsRequest = null;
        if (getListener() != null) {
          getListener().checkInFailed(error);
        }
      }
    }, new Response.Listener<UpdateClientVisitsResponse>() {
      @Override
      public void onResponse(UpdateClientVisitsResponse response) {
        mAsyncUpdateClientVisitsRequest = null;
        setRequestPending(false);
        if (response.isSuccess()) {
          // A successful response is expected to hold at least one visit; the first one is treated
          // as the updated visit.
          Visit updatedVisit = response.getVisits().get(0);
          if (getListener() != null) {
            getListener().checkInSucceed(updatedVisit);
          }
        } else {
          if (getListener() != null) {
            // Failures with a status carry an ApplicationException with no message, so the server
            // message is not passed on.
            getListener().checkInFailed(new ApplicationException());
          }
        }
      }
    });
    mAsyncUpdateClientVisitsRequest.execute();
  }

  /**
   * Get the client's waitlist entries
   */
  public void asyncGetWaitlistEntries(@NonNull String clientID) {
    // Only one waitlist lookup is kept; a new call cancels the pending one.
    if (asyncGetWaitlistEntriesRequest != null) {
      asyncGetWaitlistEntriesRequest.cancel();
    }

    setRequestPending(true);
    asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest(clientID, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        setRequestPending(false);
        asyncGetWaitlistEntriesRequest = null;
        if (getListener() != null) {
          getListener().getWaitListEntriesFinishedWithErrors(error);
        }
      }
    }, new Response.Listener<GetWaitlistEntriesResponse>() {
      @Override
      public void onResponse(GetWaitlistEntriesResponse response) {
        asyncGetWaitlistEntriesRequest = null;
        setRequestPending(false);
        if (getListener() != null) {
          // The entries are passed along whatever the response status is, because this handler
          // does not check isSuccess.
          getListener().getWaitListEntriesFinished(response.getWaitlistEntries());
        }
      }
    });
    asyncGetWaitlistEntriesRequest.execute();
  }

  /**
   * Get the live count of the yielded class
   * @param classId class ID.
   */
  public void asyncGetClassAvailabilityCheck(Integer classId) {
    // Cancels any pending capacity check so only the latest class's count is reported.
    if (mOnlineCapacityCheckRequest != null) {
      mOnlineCapacityCheckRequest.cancel();
    }
    mOnlineCapacityCheckRequest = new AsyncOnlineCapacityCheckRequest(classId, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        setRequestPending(false);
        mOnlineCapacityCheckRequest = null;
        if (getListener() != null) {
          getListener().getClassAvailabilityCheckFinishedWithErrors(error);
        }
      }
    }, new Response.Listener<OnlineCapacityCheckResponse>() {
      @Override
      public void onResponse(OnlineCapacityCheckResponse response) {
        setRequestPending(false);
        mOnlineCapacityCheckRequest = null;
        if (getListener() != null) {
          getListener().getClassAvailabilityCheckFinished(response);
        }
      }
    });
    mOnlineCapacityCheckRequest.execute();
  }

  /**
   * Fetches a client's visits for the given class start date.
   *
   * @param clientID  The Client's id that will have their schedules checked.
   * @param classStartDate - The date to fetch schedule from.
   */
  public void fetchClientVisit(String clientID, Date classStartDate) {
    // A new visit fetch cancels the pending one, so results for an older date are never delivered.
    if (mAsyncGetClientScheduleRequest != null) {
      mAsyncGetClientScheduleRequest.cancel();
    }
    setRequestPending(true);
    mAsyncGetClientScheduleRequest = new AsyncGetClientScheduleRequest(clientID, classStartDate, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mAsyncGetClientScheduleRequest = null;
        setRequestPending(false);
        if (getListener() != null) {
          getListener().fetchClientVisitFinishedWithErrors(error);
        }
      }
    }, new Response.Listener<GetVisitsResponse>() {
      @Override
      public void onResponse(GetVisitsResponse response) {
        mAsyncGetClientScheduleRequest = null;
        setRequestPending(false);

        if (response.isSuccess()) {
          if (getListener() != null) {
            List<Visit> visits = response.getVisits();
            getListener().fetchClientVisitFinished(visits);
          }
        } else {
          if (getListener() != null) {
            // Failures with a status are reported with an ApplicationException that has no
            // message, not with the server text.
            getListener().fetchClientVisitFinishedWithErrors(new ApplicationException());
          }
        }
      }
    });
    mAsyncGetClientScheduleRequest.execute();
  }

  /**
   * Interface to communicate between handlers and the view layer.
   */
  public interface BookingClassesDomainListener extends BookingViewDomainListener {
    /**
     * Notifies that the removeClientFromClass Operation has finished with errors, the method is invoked with the reason (exception) of the failure.
     * @param error the error, if exists (null otherwise)
     */
    void removeClientFromClassFinishedWithErrors(Exception error);

    /**
     * Notifies that the removeClientFromClass Operation has finished successfully.
     */
    void removeClientFromClassFinished(ClassData returnedClass, boolean isLateCancel);

    /**
     * Called instead of an error when the server warns that the cancellation would be late, so the
     * user can confirm a late cancel.
     */
    void removeClientFromClassRequestLateCancel();

    void retrieveClassDataFinished(List<ClassData> classDatas);
    void retrieveClassDataFinishedWithErrors(Exception error);

    void fetchClientVisitFinished(List<Visit> visits);
    void fetchClientVisitFinishedWithErrors(Exception error);

    /**
     * classID holds the IDs that were sent to the server; the response carries the per-class
     * outcome.
     */
    void bookClassesFinished(Integer[] classID, boolean sentToWaitlist, AddClientsToClassesResponse response);

    void checkInSucceed(Visit visit);
    void checkInFailed(Exception error);

    void getWaitListEntriesFinished(List<WaitlistEntry> waitlistEntries);
    void getWaitListEntriesFinishedWithErrors(Exception error);

    void getClassAvailabilityCheckFinished(OnlineCapacityCheckResponse response);
    void getClassAvailabilityCheckFinishedWithErrors(Exception error);

    void retrieveClassScheduleSuccess(ClassSchedule classSchedule);

    /**
     * Notifies that the removeFromWaitlist Operation has finished successfully.
     */
    void removeFromWaitlistFinished();

    /**
     * Notifies that the removeFromWaitlist Operation has finished with errors, the method is invoked with the reason (exception) of the failure.
     * @param error the error, if exists (null otherwise)
     */
    void removeFromWaitlistFinishedWithErrors(Exception error);
  }
}
