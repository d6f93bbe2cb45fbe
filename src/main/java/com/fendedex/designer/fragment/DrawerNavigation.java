/*
 * Drives a navigation drawer of eleven buttons, keeping at most one highlighted and asking the
 * host activity whether each tap may change it. The selected item index lives in
 * int_currentlySelected, taken first from saved state, then from the arguments, then 0, and
 * written back on every state save. onViewCreated binds the buttons and applies that index;
 * onClick maps the tapped view to an item index, passes it to the activity through
 * onMenuItemSelected, and moves the highlight only if the activity returns true. setSelected may
 * be called before the view exists, in which case it only records the index for onViewCreated to
 * apply.
 */
package com.fendedex.designer.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendedex.designer.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DrawerNavigation.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DrawerNavigation#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DrawerNavigation extends Fragment implements View.OnClickListener {

  /**
   * Item indices 0 to 10 used as the selection value; each maps to one button in deselectOld,
   * setSelected and onClick, so a new item needs a case in all three.
   */
  public static final int MENU_ITEM_OVERVIEW = 0;
  public static final int MENU_ITEM_CART = 1;
  public static final int MENU_ITEM_HOTLINE = 2;
  public static final int MENU_ITEM_ABOUTUS = 3;
  public static final int MENU_ITEM_COU = 4;
  public static final int MENU_ITEM_PRIVACY = 5;
  public static final int MENU_ITEM_FEEDBACK = 6;
  public static final int MENU_ITEM_SETTINGS = 7;
  public static final int MENU_ITEM_IMPRINT = 8;
  public static final int MENU_ITEM_SHIPPINGCOST = 9;
  public static final int MENU_ITEM_ROR = 10;

  // the fragment initialization parameter: the initially selected menu item
  private static final String ARG_PARAM1 = "param1";

  /**
   * Host activity, set in onAttach and cleared in onDetach so no reference to a detached activity
   * is held.
   */
  private OnFragmentInteractionListener mListener;
  /**
   * Index of the highlighted item; kept even while no view exists.
   */
  private int int_currentlySelected;
  protected View btn_overview;
  protected View btn_cart;
  protected View btn_hotline;
  protected View btn_aboutUs;
  protected View btn_cou;
  protected View btn_privacy;
  protected View btn_feedback;
  protected View btn_settings;
  protected View btn_imprint;
  protected View btn_shippingCost;
  protected View btn_ror;

  public DrawerNavigation() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param selected the currently selected menu item.
   * @return A new instance of fragment DrawerNavigation.
   */
  public static DrawerNavigation newInstance(int selected) {
    DrawerNavigation fragment = new DrawerNavigation();
    Bundle args = new Bundle();
    args.putInt(ARG_PARAM1, selected);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state wins over the arguments, so a selection changed after creation survives
    // recreation; 0, the overview item, is the fallback.
    if (savedInstanceState != null) {
      int_currentlySelected = savedInstanceState.getInt("currentlySelected", 0);
    } else if (getArguments() != null) {
      int_currentlySelected = getArguments().getInt(ARG_PARAM1, 0);
    } else {
      int_currentlySelected = 0;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_drawer_navigation, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Every button is bound before setSelected at the end, which dereferences them.
    btn_overview = view.findViewById(R.id.btn_overview);
    btn_overview.setOnClickListener(this);

    btn_cart = view.findViewById(R.id.btn_cart);
    btn_cart.setOnClickListener(this);

    btn_hotline = view.findViewById(R.id.btn_hotline);
    btn_hotline.setOnClickListener(this);

    btn_aboutUs =  view.findViewById(R.id.btn_aboutUs);
    btn_aboutUs.setOnClickListener(this);

    btn_cou = view.findViewById(R.id.btn_cou);
    btn_cou.setOnClickListener(this);

    btn_privacy = view.findViewById(R.id.btn_privacy);
    btn_privacy.setOnClickListener(this);

    btn_feedback = view.findViewById(R.id.btn_feedback);
    btn_feedback.setOnClickListener(this);

    btn_settings = view.findViewById(R.id.btn_settings);
    btn_settings.setOnClickListener(this);

    btn_imprint = view.findViewById(R.id.btn_imprint);
    btn_imprint.setOnClickListener(this);

    btn_shippingCost = view.findViewById(R.id.btn_shipping_cost);
    btn_shippingCost.setOnClickListener(this);

    btn_ror = view.findViewById(R.id.btn_ror);
    btn_ror.setOnClickListener(this);

    // Applies the recorded selection; for example after newInstance(1) the cart button is
    // highlighted here.
    setSelected(int_currentlySelected);
  }

  /**
   * Clears the highlight of the item recorded in int_currentlySelected; an index outside 0 to 10
   * matches no case and clears nothing. The buttons must already be bound.
   */
  public void deselectOld() {
    switch (int_currentlySelected) {
      case MENU_ITEM_ABOUTUS:
        btn_aboutUs.setSelected(false);
        break;
      case MENU_ITEM_CART:
        btn_cart.setSelected(false);
        break;
      case MENU_ITEM_COU:
        btn_cou.setSelected(false);
        break;
      case MENU_ITEM_FEEDBACK:
        btn_feedback.setSelected(false);
        break;
      case MENU_ITEM_HOTLINE:
        btn_hotline.setSelected(false);
        break;
      case MENU_ITEM_IMPRINT:
        btn_imprint.setSelected(false);
        break;
      case MENU_ITEM_OVERVIEW:
        btn_overview.setSelected(false);
        break;
      case MENU_ITEM_PRIVACY:
        btn_privacy.setSelected(false);
        break;
      case MENU_ITEM_SHIPPINGCOST:
        btn_shippingCost.setSelected(false);
        break;
      case MENU_ITEM_SETTINGS:
        btn_settings.setSelected(false);
        break;
      case MENU_ITEM_ROR:
        btn_ror.setSelected(false);
        break;
    }
  }

  /**
   * Deselects the old button before selecting the new one so at most one is highlighted. Example:
   * with 0 recorded, setSelected(1) clears the overview button, highlights the cart button and
   * records 1. Without a view only the index is recorded.
   */
  public void setSelected(int int_newSelected) {
    if (getView() != null) {
      deselectOld();
      switch (int_newSelected) {
        case MENU_ITEM_ABOUTUS:
          btn_aboutUs.setSelected(true);
          break;
        case MENU_ITEM_CART:
          btn_cart.setSelected(true);
          break;
        case MENU_ITEM_COU:
          btn_cou.setSelected(true);
          break;
        case MENU_ITEM_FEEDBACK:
          btn_feedback.setSelected(true);
          break;
        case MENU_ITEM_HOTLINE:
          btn_hotline.setSelected(true);
          break;
        case MENU_ITEM_IMPRINT:
          btn_imprint.setSelected(true);
          break;
        case MENU_ITEM_OVERVIEW:
          btn_overview.setSelected(true);
          break;
        case MENU_ITEM_PRIVACY:
          btn_privacy.setSelected(true);
          break;
        case MENU_ITEM_SHIPPINGCOST:
          btn_shippingCost.setSelected(true);
          break;
        case MENU_ITEM_SETTINGS:
          btn_settings.setSelected(true);
          break;
        case MENU_ITEM_ROR:
          btn_ror.setSelected(true);
          break;
      }
    }
    // Recorded outside the view check so that a call made before onViewCreated is applied there.
    int_currentlySelected = int_newSelected;
  }

  @Override
  public void onClick(View v) {
    // -1 marks a view that is none of the menu buttons; it is never passed to the activity.
    int int_newSelected = -1;
    switch (v.getId()) {
      case R.id.btn_aboutUs:
        int_newSelected = MENU_ITEM_ABOUTUS;
        break;
      case R.id.btn_cart:
        int_newSelected = MENU_ITEM_CART;
        break;
      case R.id.btn_cou:
        int_newSelected = MENU_ITEM_COU;
        break;
      case R.id.btn_feedback:
        int_newSelected = MENU_ITEM_FEEDBACK;
        break;
      case R.id.btn_hotline:
        int_newSelected = MENU_ITEM_HOTLINE;
        break;
      case R.id.btn_imprint:
        int_newSelected = MENU_ITEM_IMPRINT;
        break;
      case R.id.btn_overview:
        int_newSelected = MENU_ITEM_OVERVIEW;
        break;
      case R.id.btn_privacy:
        int_newSelected = MENU_ITEM_PRIVACY;
        break;
      case R.id.btn_ror:
        int_newSelected = MENU_ITEM_ROR;
        break;
      case R.id.btn_shipping_cost:
        int_newSelected = MENU_ITEM_SHIPPINGCOST;
        break;
      case R.id.btn_settings:
        int_newSelected = MENU_ITEM_SETTINGS;
        break;
    }

    // communicate with parent activity
    if (int_newSelected > -1 && mListener != null && mListener.onMenuItemSelected(int_newSelected)) {
      setSelected(int_newSelected);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The cast makes a host without the interface fail at attach time, with a message naming the
      // activity, rather than on the first click.
      mListener = (OnFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("currentlySelected", int_currentlySelected);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnFragmentInteractionListener {
    /**
     *  Is called when a menu item has been selected.
     *
     *  @param int_menuItem the menu item that has been selected.
     *
     *  @return true if the menu point is accepted and should be marked checked.
     */
    public boolean onMenuItemSelected(int int_menuItem);
  }

}
