/*
 * Hosts a recovery fragment under the tag DLSTRecoveryFragment and forwards the recovery and
 * backup button taps to it as the action strings "recorvery" and "backup". onCreate installs a
 * Handler for ToastHelper, then stops early when skipInitialization is set. Otherwise it sets the
 * layout, wires both buttons and adds the fragment only when none is attached under that tag. That
 * check avoids a second copy when the fragment manager has already restored one.
 */
package com.ixtezo.dlsiteviewer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.ixtezo.dlsiteviewer.R;

import util.ToastHelper;

public class DLSTSettingsRecoveryActivity extends  base.BaseActivity
implements DLSTRecoveryFragment.OnRecoveryFragmentListener{

	//レイアウトIDを返す
	protected int getLayoutId() {
		return R.layout.dl_settings_recovery;
	}

	/**
	 * LLifecycle
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is set before the skipInitialization check, so ToastHelper gets one even
		// when the rest of setup is skipped.
		ToastHelper.setHandler(new Handler());
		

		if (skipInitialization){ return;}
		setContentView(getLayoutId());
        setTitle(R.string.recovery_setting_title);        
        Button button = (Button)findViewById(R.id.recorvery_button);
        button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      	// The fragment is looked up at tap time rather than captured, so a restored
		      	// instance is found. A tap before it is attached does nothing.
		      	DLSTRecoveryFragment bodyFragment = (DLSTRecoveryFragment)getSupportFragmentManager()
		      		.findFragmentByTag("DLSTRecoveryFragment");
		        if (bodyFragment != null) {
		        	bodyFragment.handleAction("recorvery");
		        }
		    }
		});        
        button = (Button)findViewById(R.id.backup_button);
        button.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      	DLSTRecoveryFragment bodyFragment = (DLSTRecoveryFragment)getSupportFragmentManager()
		      		.findFragmentByTag("DLSTRecoveryFragment");
		        if (bodyFragment != null) {
		        	bodyFragment.handleAction("backup");
		        }
		    }
		});        
		if (getSupportFragmentManager().findFragmentByTag("DLSTRecoveryFragment") == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(DLSTRecoveryFragment.Companion.getOrCreate(),
				"DLSTRecoveryFragment");
			ft.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onRecoveryFinished(){
	}

}
