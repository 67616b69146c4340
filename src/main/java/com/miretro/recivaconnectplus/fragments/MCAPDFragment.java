/*
 * Shows and edits the device's APD timeout as a 24-hour time picker that snaps to quarter hours,
 * next to an on/off toggle. When the view is built, it asks the manager for the current value in
 * quarter-hour units. It turns that value into hours and minutes and loads them into the picker
 * with the sending listener swapped out, so loading does not echo back to the device. After that,
 * each picker change is snapped and sent as a count of quarter hours, and switching the toggle off
 * disables the picker and sends 0. On detach the hosting MCModeChangeActivity is asked to remove
 * the fragment.
 */
package com.miretro.recivaconnectplus.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.interfaces.MCIntegerResultListener;
import com.miretro.minxcontrol.objects.MCCommunicationManager;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MCAPDFragment extends Fragment
{
	/**
	 * Hours and minutes of the timeout last read from the device, taken from time-of-day
	 * formatting, so hours stay within 0 to 23 and minutes within 0 to 59.
	 */
	int minutes = 0;
	int hours = 0;
	ToggleButton apdButton;
	TimePicker timePicker;
	/**
	 * Last read timeout in milliseconds; one quarter-hour unit is 900000.
	 */
	int apdTimeoutValue;

	/**
	 * Static, so every instance shares it, and it is replaced each time a view is created.
	 */
	private static MCCommunicationManager manager;


	private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener()
	{
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			// This must run first: it writes the snapped minute into the picker, which the next
			// line reads back, while hourOfDay is used as passed.
			updateDisplay(view, hourOfDay, minute);
            // The timeout is sent in quarter-hour units, taken from the minute as snapped: 2:45
            // gives 2*4 + 45/15 = 11.
            manager.setAPDTimeout((hourOfDay * 4) + (view.getCurrentMinute()/15));
		}
	};

	/**
	 * Installed while code sets the picker itself, so those changes are neither snapped again nor
	 * sent to the device.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener()
	{
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
		}
	};


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
        manager = new MCCommunicationManager();

		View v = inflater.inflate(R.layout.apd_fragment, container, false);

		timePicker = (TimePicker) v.findViewById(R.id.timePicker1);
		// 24-hour mode lets the picker's hour go straight into the timeout, from 0 to 23.
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(mStartTimeChangedListener);

		apdButton = (ToggleButton)v.findViewById(R.id.apd_button);
		apdButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					timePicker.setEnabled(true);
				}
				else
				{
					//cancel
					timePicker.setEnabled(false);
					// 0 is the off value; a read value of 0:00 likewise leaves the toggle
					// unchecked.
					manager.setAPDTimeout(0);
				}
			}
		});

		// Called after both listeners are set, since the reply handler swaps the picker listener
		// and sets the toggle.
		getCurrentAPDState();

		return v;
	}

	private void getCurrentAPDState()
	{
		manager.getAPDTimeout(new MCIntegerResultListener()
		{
			@Override
            public void requestFailed()
            {
                Log.d("MCAPDFragment", "Failed to get timeout");
            }

			@Override
			public void didReturnIntegerResult(Integer newValue)
			{
				apdTimeoutValue = (newValue * 15 * 60) * 1000; //scaled to the 15 min snapping and converted to millis

			    SimpleDateFormat hoursFormatter = new SimpleDateFormat("HH");
			    SimpleDateFormat minutesFormatter = new SimpleDateFormat("mm");
			    // Formatting in GMT+0 keeps the local offset out, so 11 units, which is 9900000
			    // ms, formats as hours 02 and minutes 45.
			    hoursFormatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			    minutesFormatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));

			    minutes = Integer.parseInt(minutesFormatter.format(apdTimeoutValue));
			    hours = Integer.parseInt(hoursFormatter.format(apdTimeoutValue));

			    // Showing the device's value sends nothing back to it.
			    timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
			    timePicker.setCurrentHour(hours);
			    timePicker.setCurrentMinute(minutes);
			    timePicker.setOnTimeChangedListener(mStartTimeChangedListener);

			    // Any nonzero time counts as enabled.
			    if(minutes > 0 || hours > 0)
			    {
			    	apdButton.setChecked(true);
			    	timePicker.setEnabled(true);
				}
			    else
			    {
			    	apdButton.setChecked(false);
			    	timePicker.setEnabled(false);
			    }
			}
        });
	}

	/**
	 * Snaps the picker minute to a quarter hour. A one-minute step just past a quarter moves up to
	 * the next quarter, and anything else snaps down. For example 31 gives 45, 44 gives 30, 16
	 * gives 30 and 1 gives 15. A minute of exactly 0 stays 0.
	 */
	private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute)
	{
		int newMinute;

		if(minute >= 45 && minute <= 59)
		{
			newMinute = 45;
		}
		else if(minute >= 30)
		{
			newMinute = 30;
		}
		else if(minute >= 15)
		{
			newMinute = 15;
		}
		else if(minute > 0)
		{
			newMinute = 0;
		}
		else
		{
			newMinute = 0;
		}

		//one step up from a quarter moves on to the next quarter
		if(minute-newMinute == 1)
		{
			if(minute >= 45 && minute <= 59)
			{
				newMinute = 0;
			}
			else if(minute >= 30)
			{
				newMinute = 45;
			}
			else if(minute >= 15)
			{
				newMinute = 30;
			}
			else if(minute > 0)
			{
				newMinute = 15;
			}
			else
			{
				newMinute = 15;
			}
		}

		// Without the swap, setting the minute would call the sending listener again, which would
		// snap and send a second time.
		timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
		timePicker.setCurrentMinute(newMinute);
		timePicker.setOnTimeChangedListener(mStartTimeChangedListener);
	}

	@Override
	public void onDetach()
	{
		Log.w("MCAPDFragment", "onDetach");
		super.onDetach();
		// Only an MCModeChangeActivity host is told; any other host, or no host, is skipped.
		if (getActivity() != null && (getActivity() instanceof MCModeChangeActivity))
		{
			MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
			modeChangeActivity.removeFragmentFromActivity();
		}
	}
}
