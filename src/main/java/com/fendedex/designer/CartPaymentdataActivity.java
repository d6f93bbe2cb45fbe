/*
 * Runs the checkout step where the shopper picks a payment method and enters its details, then
 * hands the result to the final check screen. On creation it restores or preloads a Payment from
 * the shared service helper, fills the spinners and starts a loader for the accepted payment
 * types. When that loader delivers, correctView drops the options that are not accepted and
 * selects a default. onResume writes a stored Payment back into the matching form, and the
 * continue button builds a new Payment from the form, validates it and stores it in the service
 * helper. A birthday date picker is tied to the focus of the birthday field, and its open state
 * survives recreation through the saved instance state.
 */
package com.fendedex.designer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.checkout.payment.CreditCardPayment;
import com.fendedex.designer.checkout.payment.DebitPayment;
import com.fendedex.designer.checkout.payment.KlarnaPayment;
import com.fendedex.designer.checkout.payment.PayPalPayment;
import com.fendedex.designer.checkout.payment.Payment;
import com.fendedex.designer.checkout.payment.PaymentType;
import com.fendedex.designer.checkout.payment.PrePayment;
import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.content.PaymentMethodLoader;
import com.fendedex.designer.fragment.NotifyDialog;
import com.fendedex.designer.service.PsoServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Checkout step for choosing the payment method and entering its data.
 */
public class CartPaymentdataActivity extends SherlockFragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
      DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener, DialogInterface.OnDismissListener,
      LoaderManager.LoaderCallbacks<EnumSet<PaymentType>> {

   /**
    * Radio buttons paired with their detail views. correctView removes each button and its detail
    * view from this group together, and onCheckedChanged shows only the detail view of the checked
    * button.
    */
   protected RadioGroup                  rgp_paymentSelect;
   protected RadioButton                 rbn_paypal;
   protected TextView                    ll_paypal;
   protected RadioButton                 rbn_klarna;
   protected LinearLayout                ll_klarna;
   protected EditText                    txt_phoneNumber;
   protected EditText                    txt_birthday;
   protected RadioButton                 rbn_creditcard;
   protected LinearLayout                ll_creditcard;
   protected EditText                    txt_cardNumber;
   protected Spinner                     spn_cardType;
   protected Spinner                     spn_cardExpirationMonth;
   protected Spinner                     spn_cardExpirationYear;
   protected EditText                    txt_cardOwner;
   protected RadioButton                 rbn_elv;
   protected LinearLayout                ll_elv;
   protected EditText                    txt_accountNumber;
   protected EditText                    txt_bankCode;
   protected EditText                    txt_accountOwner;
   protected RadioButton                 rbn_prepayment;
   protected LinearLayout                ll_prepayment;

   /**
    * Birthday as Calendar and DatePicker fields, so the month is zero-based; onDateSet and
    * onResume keep these in step with the dd.MM.yyyy text in txt_birthday.
    */
   protected int                         int_birthdayDay;
   protected int                         int_birthdayMonth;
   protected int                         int_birthdayYear;
   /**
    * Created on the first focus of the birthday field and reused after that; it stays null until
    * then.
    */
   protected DatePickerDialog            obj_dateDialog;

   protected PsoServiceHelper            obj_service;

   /**
    * Payment being edited: taken from the service or the saved state, rebuilt by the continue
    * button, and cleared by correctView when its type is not accepted.
    */
   protected Payment                     obj_payment;
   /**
    * Backing lists of the expiration spinners, so a spinner position equals the list index;
    * onResume maps stored values back to positions with indexOf.
    */
   protected final ArrayList<Integer>    aInt_months = new ArrayList<Integer>(12);
   protected final ArrayList<Integer>    aInt_years  = new ArrayList<Integer>(12);
   /**
    * Stays empty until the loader delivers, so no type counts as accepted before onLoadFinished.
    */
   protected EnumSet<PaymentType>        obj_acceptedPaments = EnumSet.noneOf(PaymentType.class);

   protected Tracker                     obj_gaTracker;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_cart_paymentdata);
      getSupportActionBar().setHomeButtonEnabled(true);

      // The service's payment is the default, and a saved bundle overrides it so that edits made
      // before recreation are kept.
      this.obj_service = PsoServiceHelper.getInstance(this);
      this.obj_payment = this.obj_service.getPayment();
      if (savedInstanceState != null) {
         this.obj_payment = savedInstanceState.getParcelable("paymentData");
         this.int_birthdayDay = savedInstanceState.getInt("birthdayDay");
         this.int_birthdayMonth = savedInstanceState.getInt("birthdayMonth");
         this.int_birthdayYear = savedInstanceState.getInt("birthdayYear");

      } else {
         // With no saved state the picker starts at today's date.
         final Calendar obj_date = Calendar.getInstance();
         this.int_birthdayDay = obj_date.get(Calendar.DAY_OF_MONTH);
         this.int_birthdayMonth = obj_date.get(Calendar.MONTH);
         this.int_birthdayYear = obj_date.get(Calendar.YEAR);
      }

      // two-digit expiration years, starting with the current year
      final Calendar obj_currentDate = Calendar.getInstance(Locale.GERMANY);
      // Only the last two digits of the year are kept. If they are 95, the list becomes 95 to 99
      // and then 0 to 6, because each entry wraps modulo 100.
      final int int_currentYear = obj_currentDate.get(Calendar.YEAR) % 100;
      for (int int_index = 0; int_index < 12; ++int_index) {
         this.aInt_months.add(Integer.valueOf(int_index + 1));
         this.aInt_years.add(Integer.valueOf((int_index + int_currentYear) % 100));
      }

      this.rgp_paymentSelect = (RadioGroup) this.findViewById(R.id.rgp_paymentSelect);
      this.rbn_paypal = (RadioButton) this.findViewById(R.id.rbn_paypal);
      this.ll_paypal = (TextView) this.findViewById(R.id.ll_paypal);
      this.rbn_klarna = (RadioButton) this.findViewById(R.id.rbn_klarna);
      this.ll_klarna = (LinearLayout) this.findViewById(R.id.ll_klarna);
      this.txt_phoneNumber = (EditText) this.findViewById(R.id.txt_phoneNumber);
      this.txt_birthday = (EditText) this.findViewById(R.id.txt_birthday);
      this.rbn_creditcard = (RadioButton) this.findViewById(R.id.rbn_creditcard);
      this.ll_creditcard = (LinearLayout) this.findViewById(R.id.ll_creditcard);
      this.txt_cardNumber = (EditText) this.findViewById(R.id.txt_cardNumber);
      this.spn_cardType = (Spinner) this.findViewById(R.id.spn_cardType);
      this.spn_cardExpirationMonth = (Spinner) this.findViewById(R.id.spn_cardExpirationMonth);
      this.spn_cardExpirationYear = (Spinner) this.findViewById(R.id.spn_cardExpirationYear);
      this.txt_cardOwner = (EditText) this.findViewById(R.id.txt_cardOwner);
      this.rbn_elv = (RadioButton) this.findViewById(R.id.rbn_elv);
      this.ll_elv = (LinearLayout) this.findViewById(R.id.ll_elv);
      this.txt_accountNumber = (EditText) this.findViewById(R.id.txt_accountNumber);
      this.txt_bankCode = (EditText) this.findViewById(R.id.txt_bankCode);
      this.txt_accountOwner = (EditText) this.findViewById(R.id.txt_accountOwner);
      this.rbn_prepayment = (RadioButton) this.findViewById(R.id.rbn_prepayment);
      this.ll_prepayment = (LinearLayout) this.findViewById(R.id.ll_prepayment);

      // The birthday field opens the date picker through focus, not through a click; see
      // onFocusChange.
      this.txt_birthday.setOnFocusChangeListener(this);

      final ArrayAdapter<Integer> obj_monthAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, this.aInt_months);
      obj_monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.spn_cardExpirationMonth.setAdapter(obj_monthAdapter);

      final ArrayAdapter<Integer> obj_yearAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, this.aInt_years);
      obj_yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.spn_cardExpirationYear.setAdapter(obj_yearAdapter);

      // Card types are listed in enum order, so onResume can use the stored type's valueOf() as
      // the spinner position.
      final ArrayAdapter<CreditCardPayment.CardType> obj_typeAdapter = new ArrayAdapter<CreditCardPayment.CardType>(this,
            android.R.layout.simple_spinner_item, CreditCardPayment.CardType.values());
      obj_typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.spn_cardType.setAdapter(obj_typeAdapter);

      this.findViewById(R.id.btn_back).setOnClickListener(this);
      this.findViewById(R.id.btn_continue).setOnClickListener(this);

      this.rgp_paymentSelect.setOnCheckedChangeListener(this);

      // The result arrives in onLoadFinished, which prunes the radio group; until then every
      // option is still shown.
      this.getSupportLoaderManager().initLoader(0, null, this);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // "isDialog" is true only when the picker was open while the state was saved. Focus is
      // requested first because onFocusChange is what builds obj_dateDialog in this new instance;
      // without it, obj_dateDialog would still be null on the next line.
      if (savedInstanceState != null && savedInstanceState.getBoolean("isDialog")) {
         this.txt_birthday.requestFocus();
         this.obj_dateDialog.onRestoreInstanceState(savedInstanceState.getBundle("dialogState"));
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.obj_gaTracker = PsoApplication.getGaTracker();
      // Each start sets the screen name on the tracker and then sends one app view hit with it.
      this.obj_gaTracker.set("&cd", "Checkout.Payment");
      this.obj_gaTracker.send(MapBuilder.createAppView().build());
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Puts a stored payment back into the form. Unchecking the group's first child clears the
      // default choice, and checking the matching button also runs onCheckedChanged, which
      // switches the detail views.
      if (this.obj_payment != null) {
         switch (this.obj_payment.getType()) {
            case CreditCard: {
               ((RadioButton) this.rgp_paymentSelect.getChildAt(0)).setChecked(false);
               this.rbn_creditcard.setChecked(true);
               this.ll_paypal.setVisibility(View.GONE);
               this.ll_creditcard.setVisibility(View.VISIBLE);

               final CreditCardPayment obj_cardPayment = (CreditCardPayment) this.obj_payment;
               this.txt_cardNumber.setText(obj_cardPayment.str_cardNumber);
               // The position is taken straight from the card type's valueOf(), which relies on
               // the spinner listing CardType.values() in enum order.
               this.spn_cardType.setSelection(obj_cardPayment.obj_cardType.valueOf());
               // Stored values are mapped back to spinner positions: an expiration month of 3 sits
               // at index 2 of aInt_months.
               this.spn_cardExpirationMonth.setSelection(this.aInt_months.indexOf(Integer.valueOf(obj_cardPayment.int_expirationMonth)));
               this.spn_cardExpirationYear.setSelection(this.aInt_years.indexOf(Integer.valueOf(obj_cardPayment.int_expirationYear)));
               this.txt_cardOwner.setText(obj_cardPayment.str_cardOwner);
            } break;
            case Debit: {
               ((RadioButton) this.rgp_paymentSelect.getChildAt(0)).setChecked(false);
               this.rbn_elv.setChecked(true);
               this.ll_paypal.setVisibility(View.GONE);
               this.ll_elv.setVisibility(View.VISIBLE);

               final DebitPayment obj_debitPayment = (DebitPayment) this.obj_payment;
               this.txt_accountNumber.setText(obj_debitPayment.str_iban);
               this.txt_bankCode.setText(obj_debitPayment.str_bic);
               this.txt_accountOwner.setText(obj_debitPayment.str_accountOwner);
            } break;
            case PrePayment:
               ((RadioButton) this.rgp_paymentSelect.getChildAt(0)).setChecked(false);
               this.rbn_prepayment.setChecked(true);
               this.ll_paypal.setVisibility(View.GONE);
               this.ll_prepayment.setVisibility(View.VISIBLE);
               break;
            case Klarna: {
               ((RadioButton) this.rgp_paymentSelect.getChildAt(0)).setChecked(false);
               this.rbn_klarna.setChecked(true);
               this.ll_paypal.setVisibility(View.GONE);
               this.ll_klarna.setVisibility(View.VISIBLE);

               final KlarnaPayment obj_klarnaPayment = (KlarnaPayment) this.obj_payment;
               this.txt_phoneNumber.setText(obj_klarnaPayment.str_phoneNumber);

               // birthday is stored as dd.MM.yyyy
               final String str_birthday = obj_klarnaPayment.str_birthday;
               if (!TextUtils.isEmpty(str_birthday)) {
                  // The text "dd.MM.yyyy" splits into three parts. The month is lowered by one so
                  // that the fields match the zero-based months the DatePickerDialog expects.
                  final String[] aStr_birthdayParts = str_birthday.split("\\.");
                  this.int_birthdayDay = Integer.valueOf(aStr_birthdayParts[0]);
                  this.int_birthdayMonth = Integer.valueOf(aStr_birthdayParts[1]) - 1;
                  this.int_birthdayYear = Integer.valueOf(aStr_birthdayParts[2]);

                  this.txt_birthday.setText(str_birthday);

               } else {
                  this.txt_birthday.setText("");
               }
            } break;
            default:
               break;
         }
      }
   }

   /**
    * Applies the accepted types from the loader. A stored payment of an unaccepted type is dropped
    * here and in the service, and unaccepted options leave the group. Accepted options with a
    * surcharge get it in their label, and the shared surcharge note is shown if any option has
    * one. When no payment is left, the first remaining child is checked.
    */
   protected void correctView() {
      if (this.obj_payment != null) {
         if (!this.obj_acceptedPaments.contains(this.obj_payment.getType())) {
            this.obj_payment = null;
            this.obj_service.setPayment(null);
         }
      }
      boolean is_priceAdditionVisible = false;
      if (!this.obj_acceptedPaments.contains(PaymentType.PayPal)) {
         this.rgp_paymentSelect.removeView(this.rbn_paypal);
         this.rgp_paymentSelect.removeView(this.ll_paypal);
      } else {
         if (PaymentType.PayPal.getCosts() > 0) {
            is_priceAdditionVisible = true;
            // The check for a trailing ")" keeps the surcharge from being added a second time when
            // this runs again; it relies on the formatted string ending in ")".
            if (!this.rbn_paypal.getText().toString().endsWith(")")) {
               this.rbn_paypal.setText(this.getString(R.string.cart_paypalPriceAddition, Float.valueOf(PaymentType.PayPal.getCosts())));
            }
         }
      }

      if (!this.obj_acceptedPaments.contains(PaymentType.Klarna)) {
         this.rgp_paymentSelect.removeView(this.rbn_klarna);
         this.rgp_paymentSelect.removeView(this.ll_klarna);
      } else {
         if (PaymentType.Klarna.getCosts() > 0) {
            is_priceAdditionVisible = true;
            if (!this.rbn_klarna.getText().toString().endsWith(")")) {
               this.rbn_klarna.setText(this.getString(R.string.cart_klarnaPriceAddition, Float.valueOf(PaymentType.Klarna.getCosts())));
            }
         }
      }
      if (!this.obj_acceptedPaments.contains(PaymentType.CreditCard)) {
         this.rgp_paymentSelect.removeView(this.rbn_creditcard);
         this.rgp_paymentSelect.removeView(this.ll_creditcard);
      } else {
         if (PaymentType.CreditCard.getCosts() > 0) {
            is_priceAdditionVisible = true;
            if (!this.rbn_creditcard.getText().toString().endsWith(")")) {
               this.rbn_creditcard.setText(this.getString(R.string.cart_creditcardPriceAddition, Float.valueOf(PaymentType.CreditCard.getCosts())));
            }
         }
      }
      if (!this.obj_acceptedPaments.contains(PaymentType.Debit)) {
         this.rgp_paymentSelect.removeView(this.rbn_elv);
         this.rgp_paymentSelect.removeView(this.ll_elv);
      } else {
         if (PaymentType.Debit.getCosts() > 0) {
            is_priceAdditionVisible = true;
            if (!this.rbn_elv.getText().toString().endsWith(")")) {
               this.rbn_elv.setText(this.getString(R.string.cart_elvPriceAddition, Float.valueOf(PaymentType.Debit.getCosts())));
            }
         }
      }
      if (!this.obj_acceptedPaments.contains(PaymentType.PrePayment)) {
         this.rgp_paymentSelect.removeView(this.rbn_prepayment);
         this.rgp_paymentSelect.removeView(this.ll_prepayment);
      } else {
         if (PaymentType.PrePayment.getCosts() > 0) {
            is_priceAdditionVisible = true;
            if (!this.rbn_prepayment.getText().toString().endsWith(")")) {
               this.rbn_prepayment.setText(this.getString(R.string.cart_prepaymentPriceAddition, Float.valueOf(PaymentType.PrePayment.getCosts())));
            }
         }
      }

      // One shared note is shown when at least one accepted option carries costs above zero.
      this.findViewById(R.id.txt_priceAddition).setVisibility(is_priceAdditionVisible ? View.VISIBLE : View.GONE);

      // After the removals above, child 0 is the first button still in the group.
      if (this.obj_payment == null) {
         ((RadioButton) this.rgp_paymentSelect.getChildAt(0)).setChecked(true);
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.btn_back:
            // Goes up to the invoice data step explicitly, not through the parent stated in the
            // manifest.
            NavUtils.navigateUpTo(this, new Intent(this, CartInvoicedataActivity.class));
            break;
         case R.id.btn_continue:
            final NetworkInfo obj_info = Connectivity.getNetworkInfo(this);
            if (Connectivity.isConnected(obj_info)) {

               // A new Payment is built from the checked option, so values typed into hidden forms
               // are ignored.
               switch (this.rgp_paymentSelect.getCheckedRadioButtonId()) {
                  case R.id.rbn_paypal:
                     this.obj_payment = new PayPalPayment();
                     break;
                  case R.id.rbn_klarna: {
                     final KlarnaPayment obj_klarnaPayment = new KlarnaPayment();
                     obj_klarnaPayment.str_phoneNumber = this.txt_phoneNumber.getText().toString();
                     obj_klarnaPayment.str_birthday = this.txt_birthday.getText().toString();
                     this.obj_payment = obj_klarnaPayment;

                     final Calendar obj_currentDate = new GregorianCalendar();
                     // Age is the year difference, lowered by one if this year's birthday has not
                     // yet come. Born in month index 5 on day 20, with today in month index 5 on
                     // day 10 and a year gap of 18, the age becomes 17 and the order is refused.
                     int age = obj_currentDate.get(Calendar.YEAR) - this.int_birthdayYear;

                     if (this.int_birthdayMonth > obj_currentDate.get(Calendar.MONTH) || (this.int_birthdayMonth == obj_currentDate.get(Calendar.MONTH) && this.int_birthdayDay > obj_currentDate.get(Calendar.DAY_OF_MONTH))) {
                        age--;
                     }
                     if (age < 18) {
                        NotifyDialog.getInstance(null, "Sie müssen mindestens 18 Jahre alt sein, um auf Rechnung zahlen zu können.\n\n" + "Bitte wählen Sie eine alternative Zahlungsoption aus, um Ihre Bestellung abzuschließen.")
                              .showStateloss(this.getSupportFragmentManager(), "ageError");
                        // Returning here skips both validation and storage, so the service keeps
                        // its earlier payment.
                        return;
                     }
                  } break;
                  case R.id.rbn_creditcard: {
                     final CreditCardPayment obj_cardPayment = new CreditCardPayment();
                     obj_cardPayment.int_expirationMonth = (Integer) this.spn_cardExpirationMonth.getSelectedItem();
                     obj_cardPayment.int_expirationYear = (Integer) this.spn_cardExpirationYear.getSelectedItem();
                     // Position 1 maps to VisaCard, and every other position maps to MasterCard.
                     obj_cardPayment.obj_cardType = this.spn_cardType.getSelectedItemPosition() == 1 ? CreditCardPayment.CardType.VisaCard : CreditCardPayment.CardType.MasterCard;
                     obj_cardPayment.str_cardNumber = this.txt_cardNumber.getText().toString();
                     obj_cardPayment.str_cardOwner = this.txt_cardOwner.getText().toString();
                     this.obj_payment = obj_cardPayment;
                  } break;
                  case R.id.rbn_elv: {
                     final DebitPayment obj_debitPayment = new DebitPayment();
                     obj_debitPayment.str_iban = this.txt_accountNumber.getText().toString();
                     obj_debitPayment.str_accountOwner = this.txt_accountOwner.getText().toString();
                     obj_debitPayment.str_bic = this.txt_bankCode.getText().toString();
                     this.obj_payment = obj_debitPayment;
                  } break;
                  case R.id.rbn_prepayment:
                     this.obj_payment = new PrePayment();
                     break;
               }
               // PayPal needs no form data, so only the other types are checked with isValid.
               if (this.obj_payment.getType() != PaymentType.PayPal) {
                  if (!this.obj_payment.isValid()) {
                     NotifyDialog.getInstance(null, "Es wurden nicht alle Felder korrekt ausgefüllt.").showStateloss(
                           this.getSupportFragmentManager(), "inputError");
                     // The break leaves the outer switch, so an invalid payment is neither stored
                     // nor passed on.
                     break;
                  }
               }

               // The payment is stored in the service and also sent as an intent extra to the
               // final check screen.
               this.obj_service.setPayment(this.obj_payment);
               final Intent intent = new Intent(this.getApplicationContext(), CartFinalcheckActivity.class);
               intent.putExtra(CartFinalcheckActivity.ARG_PAYMENT_DATA, this.obj_payment);
               this.startActivity(intent);

            } else {
               final AlertDialog.Builder d = new AlertDialog.Builder(this);
               d.setMessage("Keine Verbindung mit dem Internet!");
               d.setPositiveButton("OK", null);
               d.show().setCanceledOnTouchOutside(true);
            }
            break;
      }
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      // Shows only the detail view of the checked option. Each branch sets all five views so that
      // no earlier section stays visible.
      switch (checkedId) {
         case R.id.rbn_paypal:
            this.ll_paypal.setVisibility(View.VISIBLE);
            this.ll_creditcard.setVisibility(View.GONE);
            this.ll_elv.setVisibility(View.GONE);
            this.ll_prepayment.setVisibility(View.GONE);
            this.ll_klarna.setVisibility(View.GONE);
            break;
         case R.id.rbn_klarna:
            this.ll_creditcard.setVisibility(View.GONE);
            this.ll_elv.setVisibility(View.GONE);
            this.ll_prepayment.setVisibility(View.GONE);
            this.ll_klarna.setVisibility(View.VISIBLE);
            this.ll_paypal.setVisibility(View.GONE);
            break;
         case R.id.rbn_creditcard:
            this.ll_creditcard.setVisibility(View.VISIBLE);
            this.ll_elv.setVisibility(View.GONE);
            this.ll_prepayment.setVisibility(View.GONE);
            this.ll_klarna.setVisibility(View.GONE);
            this.ll_paypal.setVisibility(View.GONE);
            break;
         case R.id.rbn_elv:
            this.ll_creditcard.setVisibility(View.GONE);
            this.ll_elv.setVisibility(View.VISIBLE);
            this.ll_prepayment.setVisibility(View.GONE);
            this.ll_klarna.setVisibility(View.GONE);
            this.ll_paypal.setVisibility(View.GONE);
            break;
         case R.id.rbn_prepayment:
            this.ll_creditcard.setVisibility(View.GONE);
            this.ll_elv.setVisibility(View.GONE);
            this.ll_prepayment.setVisibility(View.VISIBLE);
            this.ll_klarna.setVisibility(View.GONE);
            this.ll_paypal.setVisibility(View.GONE);
            break;
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean is_handled = false;
      switch (item.getItemId()) {
         case android.R.id.home:
            // The action bar's home button goes up to the parent activity stated in the manifest.
            NavUtils.navigateUpFromSameTask(this);
            is_handled = true;
            break;
         default:
            is_handled = super.onOptionsItemSelected(item);
            break;
      }
      return is_handled;
   }

   @Override
   public void onDateSet(DatePicker obj_picker, int int_year, int int_month, int int_day) {
      // DatePicker gives a zero-based month, which is kept as it is in the fields and raised by
      // one only in the displayed text.
      this.int_birthdayDay = int_day;
      this.int_birthdayMonth = int_month;
      this.int_birthdayYear = int_year;

      final StringBuilder obj_builder = new StringBuilder();
      if (int_day < 10) {
         obj_builder.append(0);
      }
      obj_builder.append(int_day);
      obj_builder.append(".");
      // int_month below 9 means a displayed month below 10, so a pad is needed. Day 5 with month
      // index 2 gives "05.03." followed by the year, the format that onResume splits again.
      if (int_month < 9) {
         obj_builder.append(0);
      }
      obj_builder.append(int_month + 1);
      obj_builder.append(".");
      obj_builder.append(int_year);
      this.txt_birthday.setText(obj_builder.toString());
   }

   @Override
   public void onFocusChange(View obj_field, boolean is_focused) {
      if (obj_field.getId() == R.id.txt_birthday) {
         if (is_focused) {
            // The dialog is built lazily with this activity as its date and dismiss listener.
            // Later focus gains reuse it and reset it to the current birthday fields.
            if (this.obj_dateDialog == null) {
               this.obj_dateDialog = new DatePickerDialog(this, this, this.int_birthdayYear, this.int_birthdayMonth, this.int_birthdayDay);
               this.obj_dateDialog.setOnDismissListener(this);
            } else {
               this.obj_dateDialog.updateDate(this.int_birthdayYear, this.int_birthdayMonth, this.int_birthdayDay);
            }
            this.obj_dateDialog.show();
         }
      }
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      // Clearing focus lets the next tap refocus the field and reopen the picker. It also keeps
      // hasFocus in onSaveInstanceState true only while the picker is open.
      this.txt_birthday.clearFocus();
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // An open picker goes with this activity; a recreated one opens its own from "isDialog".
      if (this.obj_dateDialog != null) {
         this.obj_dateDialog.dismiss();
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Focus on the birthday field means the picker is showing, since onDismiss clears focus.
      // That also guarantees obj_dateDialog exists when its state is saved below.
      final boolean is_dialog = this.txt_birthday.hasFocus();
      if (is_dialog) {
         this.txt_birthday.clearFocus();
      }
      super.onSaveInstanceState(outState);
      outState.putInt("birthdayDay", this.int_birthdayDay);
      outState.putInt("birthdayMonth", this.int_birthdayMonth);
      outState.putInt("birthdayYear", this.int_birthdayYear);
      outState.putBoolean("isDialog", is_dialog);
      // The payment as last built or restored, which may be null; onCreate reads it back in place
      // of the service's payment.
      outState.putParcelable("paymentData", this.obj_payment);
      if (is_dialog) {
         outState.putBundle("dialogState", this.obj_dateDialog.onSaveInstanceState());
      }
   }

   @Override
   public Loader<EnumSet<PaymentType>> onCreateLoader(int id, Bundle args) {
      // Loads the set of payment types the shop accepts.
      return new PaymentMethodLoader(this);
   }

   @Override
   public void onLoadFinished(Loader<EnumSet<PaymentType>> loader, EnumSet<PaymentType> data) {
      // The loaded set replaces the empty default, and correctView then prunes the group to match
      // it.
      this.obj_acceptedPaments = data;
      this.correctView();
   }

   @Override
   public void onLoaderReset(Loader<EnumSet<PaymentType>> loader) {
   }
}
