package com.melvalor.appbuild.fragment;

/**
 * Declares no members of its own, only what BaseFragment provides.
 */
public class LeafFragment extends BaseFragment {


}
