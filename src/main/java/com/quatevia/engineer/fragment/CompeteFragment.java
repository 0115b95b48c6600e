/*
 * Tab fragment with the plain BaseFragment order list and nothing of its own.
 */
package com.quatevia.engineer.fragment;

public class CompeteFragment extends BaseFragment {
}
