/*
 * Shows the purchase screen, with its messages and unlock button driven by the static
 * PremiumActivity.isPremium flag. onCreateView inflates the layout and caches three views. onStart
 * then picks which of them to show, so the choice is checked again each time the fragment becomes
 * visible.
 */
package com.altaza.ghostracer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altaza.ghostracer.PremiumActivity;
import com.altaza.ghostracer.R;

public class PremiumFragment extends Fragment
{
	private TextView			premium;
	private TextView			nonPremium;
	private Button				unlock;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_premium, container, false);

		premium = view.findViewById(R.id.premium_message);
		nonPremium = view.findViewById(R.id.non_premium_message);
		unlock = view.findViewById(R.id.unlock);

		// The cast requires the host to be a PremiumActivity, or the click throws
		// ClassCastException.
		unlock.setOnClickListener(v -> ((PremiumActivity)getActivity()).purchaseItem("unlimited_ghosts"));

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (PremiumActivity.isPremium)
		{
			// INVISIBLE keeps the button's space in the layout, while GONE removes the other
			// message completely.
			unlock.setVisibility(View.INVISIBLE);
			nonPremium.setVisibility(View.GONE);
			premium.setVisibility(View.VISIBLE);
		}
		else
		{
			unlock.setVisibility(View.VISIBLE);
			nonPremium.setVisibility(View.VISIBLE);
			premium.setVisibility(View.GONE);
		}
	}
}
