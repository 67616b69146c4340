/*
 * Shows a product registration form, checks that every text field has text, posts the entries
 * through MCHttpRequest and reports the result in a dialog. onAttach fills two static maps from
 * display name to numeric code using localized strings. onCreateView binds the views, fills the
 * country and product spinners from those maps' keys and wires the submit button. On submit,
 * validateSubmission builds the name/value list, the request sends it, and its listener searches
 * the response text for marker strings to pick the dialog, saving a registered flag on success.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCHttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MCRegisterFragment extends Fragment
{
	/**
	 * View fields are set only in onCreateView, so they are null until the view exists.
	 */
	Spinner titleSpinner;
	EditText date;
	EditText firstName;
	EditText lastName;
	EditText email;
	EditText password;
	EditText serialNumber;
	Spinner countrySpinner;
	Spinner productSpinner;
	Button submitButton;

	/**
	 * Keys are the localized names the spinners show; values are the numeric codes that are
	 * posted. Because the maps are static, every instance of this fragment shares them.
	 */
	private static final HashMap<String, Integer> countriesList = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> productsList  = new HashMap<String, Integer>();

	/**
	 * getString needs an attached fragment, so the maps are filled here, before onCreateView reads
	 * their keys to build the spinners.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Emptied and filled on every attach, so re-attaching in another language does not keep
		// the old names. Two resources resolving to the same text would leave only the later code.
		productsList.clear();
		countriesList.clear();
		productsList.put(getString(R.string.air100), 311);
		productsList.put(getString(R.string.air200), 312);

		countriesList.put(getString(R.string.united_kingdom), 1);
		countriesList.put(getString(R.string.argentina), 52);
		countriesList.put(getString(R.string.australia), 36);
		countriesList.put(getString(R.string.austria), 7);
		countriesList.put(getString(R.string.belgium), 8);
		countriesList.put(getString(R.string.brazil), 60);
		countriesList.put(getString(R.string.bulgaria), 44);
		countriesList.put(getString(R.string.canada), 26);
		countriesList.put(getString(R.string.canary_islands), 45);
		countriesList.put(getString(R.string.chile), 28);
		countriesList.put(getString(R.string.china), 29);
		countriesList.put(getString(R.string.colombia), 64);
		countriesList.put(getString(R.string.croatia), 9);
		countriesList.put(getString(R.string.cyprus), 49);
		countriesList.put(getString(R.string.czech_republic), 10);
		countriesList.put(getString(R.string.denmark), 11);
		countriesList.put(getString(R.string.estonia), 12);
		countriesList.put(getString(R.string.finland), 13);
		countriesList.put(getString(R.string.france), 2);
		countriesList.put(getString(R.string.germany), 3);
		countriesList.put(getString(R.string.greece), 14);
		countriesList.put(getString(R.string.hong_kong), 41);
		countriesList.put(getString(R.string.hungary), 16);
		countriesList.put(getString(R.string.iceland), 50);
		countriesList.put(getString(R.string.india), 33);
		countriesList.put(getString(R.string.indonesia), 34);
		countriesList.put(getString(R.string.iran), 40);
		countriesList.put(getString(R.string.ireland), 58);
		countriesList.put(getString(R.string.israel), 39);
		countriesList.put(getString(R.string.italy), 4);
		countriesList.put(getString(R.string.japan), 61);
		countriesList.put(getString(R.string.korea), 35);
		countriesList.put(getString(R.string.lithuania), 17);
		countriesList.put(getString(R.string.malaysia), 30);
		countriesList.put(getString(R.string.malta), 59);
		countriesList.put(getString(R.string.netherlands), 15);
		countriesList.put(getString(R.string.new_zealand), 37);
		countriesList.put(getString(R.string.nigeria), 47);
		countriesList.put(getString(R.string.norway), 18);
		countriesList.put(getString(R.string.panama), 62);
		countriesList.put(getString(R.string.philippines), 46);
		countriesList.put(getString(R.string.poland), 19);
		countriesList.put(getString(R.string.portugal), 43);
		countriesList.put(getString(R.string.romania), 51);
		countriesList.put(getString(R.string.russia), 20);
		countriesList.put(getString(R.string.saudi_arabia), 38);
		countriesList.put(getString(R.string.serbia_montenegro), 48);
		countriesList.put(getString(R.string.singapore), 31);
		countriesList.put(getString(R.string.slovenia), 21);
		countriesList.put(getString(R.string.south_africa), 42);
		countriesList.put(getString(R.string.spain), 5);
		countriesList.put(getString(R.string.sweden), 22);
		countriesList.put(getString(R.string.switzerland), 23);
		countriesList.put(getString(R.string.taiwan), 53);
		countriesList.put(getString(R.string.thailand), 32);
		countriesList.put(getString(R.string.turkey), 24);
		countriesList.put(getString(R.string.uae), 55);
		countriesList.put(getString(R.string.ukraine), 25);
		countriesList.put(getString(R.string.usa), 27);
		countriesList.put(getString(R.string.venezuela), 65);
		countriesList.put(getString(R.string.vietnam), 63);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.register_fragment, container, false);
		
		countrySpinner = (Spinner) v.findViewById(R.id.spinnerCountries);
		productSpinner = (Spinner) v.findViewById(R.id.spinnerProducts);
		titleSpinner = (Spinner) v.findViewById(R.id.spinnerTitle);
		firstName = (EditText) v.findViewById(R.id.editTextFirstName);
		lastName = (EditText) v.findViewById(R.id.editTextLastName);
		email = (EditText) v.findViewById(R.id.editTextEmail);
		password = (EditText) v.findViewById(R.id.editTextPassword);
		submitButton = (Button) v.findViewById(R.id.submitButton);
		serialNumber = (EditText) v.findViewById(R.id.editTextSerialNumber);
		date = (EditText) v.findViewById(R.id.editTextDate);

		// The spinners are sorted by name, so a spinner position says nothing about the code;
		// validateSubmission maps the selected text back through the maps.
		addItemsOnCountrySpinner(v);
		addItemsOnProductSpinner(v);

		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A null list means a field was empty and a dialog is already showing, so no
				// request is made.
				ArrayList<NameValuePair> postString = validateSubmission();
				if(postString != null)
				{
					MCHttpRequest request = new MCHttpRequest(new MCHttpRequest.GetHttpListener()
					{
						@Override
						public void onRemoteRequestComplete(String response)
						{
							Log.d("MCRegisterFragment", response);

							// An empty response counts as a failure and gets the same dialog as a
							// rejected registration.
							if(response.length() > 0)
							{
								if(isPostSuccess(response))
								{
									showSuccessRegistrationDialog();
								}
								else
								{
									showFailedRegistrationDialog();
								}
							}
							else
							{
								showFailedRegistrationDialog();
							}
						}
					});

					// The listener above receives the response text once this request finishes.
					request.execute(postString);
				}
			}
		});

		return v;
	}

	/**
	 * Decides success from the response text alone: the success marker must be present and the
	 * error marker absent. For example, a response holding both markers gives false, but the
	 * success branch has already run, so nothing is stored.
	 */
	private boolean isPostSuccess(String response)
	{
		boolean retVal = false;
		
		String failedSubmissionMessage = "alert alert-error";
		String successSubmissionMessage = "alert alert-success";

		// Only this branch writes the stored flag, so a failed or empty response never sets it.
		if(response.contains(successSubmissionMessage) && !response.contains(failedSubmissionMessage))
		{
			retVal = true;

            //Store this in shared preferences
			SharedPreferences settings = getActivity().getSharedPreferences("PRODUCT_REGISTERED", Context.MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isRegistered", true);
				editor.commit();
			}
		}
		// This makes the error marker win whenever it appears, whatever the check above decided.
		if(response.contains(failedSubmissionMessage))
		{
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * Checks the fields in a fixed order: first name, last name, email, password, serial number,
	 * date. The first empty one shows the validation dialog and ends the check, so one click shows
	 * at most one dialog. For example, with the first name filled and the email empty, the email
	 * check shows the dialog and the method returns null. Only text length is tested; the email
	 * and date formats are not parsed.
	 */
	private ArrayList<NameValuePair> validateSubmission()
	{
		ArrayList<NameValuePair> list = null;

		String firstNameText = firstName.getText().toString();
		if(firstNameText.length() == 0)
		{
			showValidationFailedDialog();
		}
		else
		{
			String lastNameText = lastName.getText().toString();
			if(lastNameText.length() == 0)
			{
				showValidationFailedDialog();
			}
			else
			{
				String emailText = email.getText().toString();
				if(emailText.length() == 0)
				{
					showValidationFailedDialog();
				}
				else
				{
					String passwordText = password.getText().toString();
					if(passwordText.length() == 0)
					{
						showValidationFailedDialog();
					}
					else
					{
						String serialText = serialNumber.getText().toString();
						if(serialText.length() == 0)
						{
							showValidationFailedDialog();
						}
						else
						{
							String dateText = date.getText().toString();
							if(dateText.length() == 0)
							{
								showValidationFailedDialog();
							}
							else
							{
								ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
								// Title sends the spinner's displayed text as it is, while country
								// and product are turned into codes below.
								nameValuePair.add(new BasicNameValuePair("Title", titleSpinner.getSelectedItem().toString()));
								nameValuePair.add(new BasicNameValuePair("FirstName", firstNameText));
								nameValuePair.add(new BasicNameValuePair("Surname", lastNameText));
								nameValuePair.add(new BasicNameValuePair("Email", emailText));
								nameValuePair.add(new BasicNameValuePair("Password", passwordText));
								// The selected item is the same name string used as a map key, so
								// the lookup returns its code. For example, the entry added for
								// argentina gives the Integer 52, which is posted as "52".
								String countryText = countriesList.get(countrySpinner.getSelectedItem()).toString();
								nameValuePair.add(new BasicNameValuePair("Country", countryText));
								String productText = productsList.get(productSpinner.getSelectedItem()).toString();
								nameValuePair.add(new BasicNameValuePair("Product", productText));
								nameValuePair.add(new BasicNameValuePair("SerialNumber", serialText));
								// The date is posted exactly as typed.
								nameValuePair.add(new BasicNameValuePair("PurchaseDate", dateText));

								list = nameValuePair;
							}
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * The three dialog methods share one pattern: a title, a message and a single OK button that
	 * cancels the dialog. They differ only in their string resources.
	 */
	private void showValidationFailedDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.validation_failed));
		alertDialogBuilder.setMessage(getString(R.string.please_complete_all_the_above_fields))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	
	/**
	 * Shown both for a response that fails isPostSuccess and for an empty response.
	 */
	private void showFailedRegistrationDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.registration_failed));
		alertDialogBuilder.setMessage(getString(R.string.registration_failed_message))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	
	/**
	 * Shown only after isPostSuccess has returned true and the registered flag has been written.
	 */
	private void showSuccessRegistrationDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.registration_complete));
		alertDialogBuilder.setMessage(getString(R.string.registration_complete_message))
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	

	/**
	 * Fills the country spinner from the keys of countriesList.
	 */
	private void addItemsOnCountrySpinner(View v)
	{
		// Collects the map keys, which are the localized country names. Sorting them puts the list
		// in alphabetical order, because HashMap iteration order is not defined.
		ArrayList<String> countryArray = new ArrayList<String>();
		for(Map.Entry<String, Integer> entry : countriesList.entrySet())
		{
			countryArray.add(entry.getKey());
		}
		//Sort the array
		Collections.sort(countryArray);

		// Finds the same view that onCreateView already assigned to this field.
		countrySpinner = (Spinner) v.findViewById(R.id.spinnerCountries);	
		// The adapter holds the sorted names, so the item a user selects is one of the
		// countriesList keys.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryArray);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(dataAdapter);
	}

	private void addItemsOnProductSpinner(View v)
	{
		// Same steps as the country spinner, using the product names from productsList.
		ArrayList<String> productArray = new ArrayList<String>();
		for(Map.Entry<String, Integer> entry : productsList.entrySet())
		{
			productArray.add(entry.getKey());
		}
		//Sort the array
		Collections.sort(productArray);

		productSpinner = (Spinner) v.findViewById(R.id.spinnerProducts);	
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, productArray);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		productSpinner.setAdapter(dataAdapter);
	}

	/**
	 * After the framework detach step, a host that is an MCModeChangeActivity is asked to remove
	 * this fragment. Any other host, or no host at all, is left alone.
	 */
	@Override
	public void onDetach()
	{
		Log.w("MCRegisterFragment", "onDetach");

		super.onDetach();

		// Both checks must pass before the cast, so a missing or different host never reaches
		// removeFragmentFromActivity.
		if(getActivity() != null)
		{
			if( getActivity() instanceof MCModeChangeActivity)
			{
				MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity)getActivity();
				modeChangeActivity.removeFragmentFromActivity();
			}
		}
	}
}
