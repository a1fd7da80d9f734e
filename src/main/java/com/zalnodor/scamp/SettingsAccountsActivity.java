/*
 * Lists the email accounts that HiWay holds, shown through an adapter backed directly by HiWay's
 * own list. A tap opens SettingsEmailActivity for that position, a long press asks before deleting
 * it, and the add button creates an account and opens its editor. While the screen is in front,
 * HiWay's userIsEditingSettings flag is true; onPause clears it and onStop asks HiWay to push its
 * next-message check. A static instance plus the handler let other code ask for a list refresh
 * with MSG_UPDATE_STATE.
 */
package com.zalnodor.scamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnodor.hiway.EmailAccount;
import com.zalnodor.hiway.HiWay;
import com.zalnodor.scamp.service.DeviceContextService;

import java.util.ArrayList;
import java.util.List;

public class SettingsAccountsActivity extends Activity {

	View baseView;
    private static final String TAG = "SAA";
    
	public static final int MSG_UPDATE_STATE = 101;	
	
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static SettingsAccountsActivity instance = null;   
    
    MyArrayAdapter adapter;
    
    ListView listView;
    
	
    /**
     * Only MSG_UPDATE_STATE is handled, and it redraws the whole list; the "position" extra is
     * only logged. Any exception thrown while handling is discarded.
     */
    public Handler mainMessageHandler = new Handler(){
		
		public void handleMessage(Message msg) {

			try{
			
				switch(msg.what)
				{

				case MSG_UPDATE_STATE:

					final int position = msg.getData().getInt("position");
					Log.d(TAG, "MSG_UPDATE_STATE position=" + position);
					adapter.notifyDataSetChanged();
					break;
				}
			} catch (Exception ex) {
			}
		}
	};
    
	/**
	 * The editor receives both a name built from the index (position 2 gives "emailAccount2") and
	 * the index itself. It is launched from the application context, which requires
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	private void startAccountEditActivity(int position){
		Intent i = new Intent(getApplication(), SettingsEmailActivity.class);
		i.putExtra("emailAccountName", "emailAccount" + position);
		i.putExtra("emailAccountNumber", position);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");

		// Marks that settings are being edited; onResume sets it again and onPause clears it.
		if(hiway() != null){
			hiway().userIsEditingSettings = true;
		}

		instance = this;
		
        setTitle("Email accounts");
 

        baseView = LayoutInflater.from(getApplication())
        .inflate(R.layout.email_accounts, null);
		setContentView(baseView);
		
		listView = (ListView) findViewById(R.id.accountsListView);

        // The adapter wraps HiWay's own account list, so adds and deletes made through HiWay show
        // after notifyDataSetChanged. A list position is the index used by deleteEmailAccount.
        // Without the service object the list is empty.
        adapter=new MyArrayAdapter(this, R.layout.row_account_layout, hiway() != null ? hiway().getEmailAccountsArray() : new ArrayList<EmailAccount>());
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startAccountEditActivity(position);
			}
		});
		
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> list, View v, final int position, long id) {
				
				// The confirmation names the account at the long-pressed position, and on Yes that
				// same index is passed to deleteEmailAccount before the list redraws.
				new AlertDialog.Builder(SettingsAccountsActivity.this)
			    .setMessage("Do you want to delete " + adapter.objs.get(position).getName() + " email account ?")
			    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			      if(DialogInterface.BUTTON_POSITIVE == which) {
			    	  hiway().deleteEmailAccount(position);
			    	  adapter.notifyDataSetChanged();
			    	  dialog.dismiss();
			      }
			    }
			  })

			  .setNegativeButton("No", null)
			  .show();
				
				return true;
			}
		});
		
        View btnAdd = findViewById(R.id.btnAddAccount);
		
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				if (hiway() != null) {
					// addEmailAccount returns the new account's index, which the editor then uses
					// as its position.
					int position = hiway().addEmailAccount();
					startAccountEditActivity(position);
				}
            }
        });
        
        setResult(RESULT_OK);
	}
	
	private HiWay hiway() {
		return DeviceContextService.hiway();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Redraws on return from the editor, since names or status may have changed there.
		adapter.notifyDataSetChanged();
		if(hiway() != null){
			hiway().userIsEditingSettings = true;
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if(hiway() != null){
			hiway().userIsEditingSettings = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		
		if(hiway() != null){
			// Runs on every stop, including when the editor opens over this screen.
			hiway().pushCheckNextMessage();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}
	
	/**
	 * objs is the same list handed to ArrayAdapter, so getView and the long-press dialog read
	 * exactly what the adapter counts.
	 */
	public class MyArrayAdapter extends ArrayAdapter<EmailAccount> {
		int resid;
		List<EmailAccount> objs;
		public MyArrayAdapter(Context context, int textViewResourceId, List<EmailAccount> objects) {
			super(context, textViewResourceId, objects);
			resid = textViewResourceId;
			objs = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmailAccount ac = objs.get(position);
			
			ViewHolder viewHolder = null;
			// A recycled row already holds its ViewHolder in its tag, so the findViewById lookups
			// happen only when a row is first inflated.
			if(convertView == null) {
		        convertView = getLayoutInflater().inflate(resid, null, true);
		        


				viewHolder = new ViewHolder();
		        viewHolder.textViewName = (TextView) convertView.findViewById(R.id.label);
		        viewHolder.textViewDesc = (TextView) convertView.findViewById(R.id.desc);
		        viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
		        convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
	        viewHolder.textViewName.setText(ac.getName());
	        viewHolder.textViewDesc.setText(ac.getStatusStr());
	        
	        // Icon precedence: a disabled account shows the disabled icon whatever its status, an
	        // enabled and connected one shows ok, and any other state shows process.
	        if(!ac.isEnabled()) {
	            viewHolder.imageView.setImageResource(R.drawable.disabled);
	        }
	        else if(ac.getStatus() == HiWay.ConnectionStatus.CONNECTED) {
	            viewHolder.imageView.setImageResource(R.drawable.ok);
	        }
	        else {
	            viewHolder.imageView.setImageResource(R.drawable.process);
	        }
	        return convertView;
		}
	}
	
	static class ViewHolder  {
		public TextView textViewName;
		public TextView textViewDesc;
		public ImageView imageView;
	}
}
