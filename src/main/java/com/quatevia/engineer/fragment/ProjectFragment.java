/*
 * Project tab whose push handlers find an order by id, creating it if absent. They then set its
 * state and countdown and redraw the list through refreshData.
 */
package com.quatevia.engineer.fragment;

public class ProjectFragment extends BaseFragment {

	public void refreshListView(String orderId, boolean queueToBid) {
		Order order = getOrder(orderId);
		order.state = queueToBid ? "排队中" : "竞价中";
		// Each queue or bid update restarts the countdown at 60 seconds.
		order.seconds = 60;
		refreshData();
	}

	/**
	 * 被踢出竞价
	 */
	public void notifyKicked(String orderId) {
		Order order = getOrder(orderId);
		order.state = "已被踢出";
		order.seconds = 0;
		refreshData();
	}

	public void refreshBiddingList() {
		refreshData();
	}

	/**
	 * Linear search by id. An unknown id appends a new order with null state and 0 seconds, so an
	 * update for a new order still has a row to change.
	 */
	private Order getOrder(String orderId) {
		for (Order order : mOrders) {
			if (order.orderId.equals(orderId)) {
				return order;
			}
		}
		Order order = new Order(orderId);
		mOrders.add(order);
		return order;
	}
}
