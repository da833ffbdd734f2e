package com.torbezo.trustaccess.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * Base of the login-step fragments LoginActivity swaps in. It listens to the auth state manager
 * from onCreate to onDestroy; LoginActivity hands the back key to onBackKeyDown.
 */
public abstract class AuthBaseFragment extends Fragment implements AuthStateManager.AuthStateListener {

	protected AuthStateManager mStateManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mStateManager = AuthStateManager.getStateManager();
		super.onCreate(savedInstanceState);
		// Registration happens after super.onCreate and is paired with the unregister in
		// onDestroy.
		mStateManager.registerListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// From here on this fragment gets no state callbacks.
		mStateManager.unregisterListener(this);
	}

	protected abstract void onBackKeyDown();
}
