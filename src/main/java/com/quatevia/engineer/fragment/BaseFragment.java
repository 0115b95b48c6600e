/*
 * Fragment that shows mOrders in a plain ListView, one row per Order rendered through its
 * toString. updateCountdown lowers each positive seconds value by one and then redraws.
 * refreshData only redraws once onCreateView has built the adapter, so earlier calls are ignored.
 */
package com.quatevia.engineer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表，每行显示订单号、状态和剩余秒数
 */
public class BaseFragment extends Fragment {

	protected final List<Order> mOrders = new ArrayList<Order>();
	private ArrayAdapter<Order> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		// The adapter wraps mOrders itself rather than a copy, so list changes appear after
		// notifyDataSetChanged.
		mAdapter = new ArrayAdapter<Order>(getActivity(), android.R.layout.simple_list_item_1, mOrders);
		listView.setAdapter(mAdapter);
		return listView;
	}

	public void updateCountdown() {
		for (Order order : mOrders) {
			if (order.seconds > 0) {
				// Stops at zero instead of going negative: 1 becomes 0 and then stays 0.
				order.seconds--;
			}
		}
		refreshData();
	}

	public void refreshData() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	protected static class Order {
		final String orderId;
		String state;
		int seconds;

		Order(String orderId) {
			this.orderId = orderId;
		}

		@Override
		public String toString() {
			// Gives rows such as "A1 竞价中 57秒". Once seconds reaches 0 the seconds part is dropped,
			// as in "A1 已被踢出".
			return orderId + " " + state + (seconds > 0 ? " " + seconds + "秒" : "");
		}
	}
}
