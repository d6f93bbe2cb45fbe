/*
 * Runs the checkout step that collects an invoice address and an optional ship address, then hands
 * them to the cart sync once the image upload has succeeded. The continue button validates the
 * form through checkDependencies, which also copies the fields into obj_invoiceData. It then
 * either syncs the cart at once or starts or awaits the upload, and onUploadFinish chains the
 * sync. obj_invoiceData, str_cartSyncRequestId, is_continueCheckout and dlg_progress are shared
 * between the click handler and the service callbacks. Service listeners live only between
 * onResume and onPause, and a sync result that finished in between is redelivered on the next
 * resume.
 */
package com.fendedex.designer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendedex.designer.checkout.Address;
import com.fendedex.designer.checkout.InvoiceData;
import com.fendedex.designer.components.Connectivity;
import com.fendedex.designer.database.DesignerHelper;
import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.fragment.NotifyDialog;
import com.fendedex.designer.service.PsoService;
import com.fendedex.designer.service.PsoServiceHelper;

public class CartInvoicedataActivity extends SherlockFragmentActivity implements View.OnClickListener, PsoServiceHelper.OnUploadProgressListener, PsoServiceHelper.OnResponseListener {

  /**
   * Each key is written in onSaveInstanceState and read back in onCreate, so renaming one drops
   * that value when the activity is recreated.
   */
  private static final String STATE_CONTINUECHECKOUT = "com.fendedex.designer.CartInvoicedataActivity.STATE_CONTINUECHECKOUT";
  private static final String STATE_INVOICEDATA      = "com.fendedex.designer.CartInvoicedataActivity.STATE_INVOICEDATA";
  private static final String STATE_REQUESTID        = "com.fendedex.designer.CartInvoicedataActivity.STATE_REQUESTID";

  /**
   * One builder serves every alert() call; its OK button is set once in onCreate and each show()
   * builds a new dialog.
   */
  protected AlertDialog.Builder obj_alertBuilder;
  /**
   * Holds either the horizontal upload dialog or the spinner sync dialog; each phase replaces it,
   * and the callbacks or onDestroy dismiss it.
   */
  protected ProgressDialog      dlg_progress = null;
  protected Tracker             obj_gaTracker;
  /**
   * Form model, restored from the saved state or loaded from the database in onCreate;
   * checkDependencies creates it if it is still null.
   */
  protected InvoiceData         obj_invoiceData = null;
  protected PsoServiceHelper    obj_service;
  /**
   * Id returned by syncCart; "" means no sync is pending, and the callbacks accept only a response
   * whose id equals this value.
   */
  protected String              str_cartSyncRequestId;
  /**
   * Set when continue is pressed before a successful upload, so onUploadFinish knows it must start
   * the sync; it is saved across recreation.
   */
  protected boolean             is_continueCheckout = false;
  /** True while onSaveInstanceState reads the form; alert() then shows nothing. */
  protected boolean             is_savingState = false;

  protected CheckBox            ckb_newsletter, ckb_shipAddress;
  protected EditText            txt_addressAddition, txt_city, txt_company, txt_firstName, txt_lastName, txt_mail, txt_street, txt_telefax,
      txt_telephone, txt_shipStreet, txt_zip, txt_shipAddressAddition, txt_shipCity, txt_shipCompany, txt_shipFirstName, txt_shipLastName,
      txt_shipZip;
  /**
   * Salutation is stored as 2 for male and 1 for female.
   */
  protected RadioButton         rbn_female, rbn_male, rbn_shipFemale, rbn_shipMale;



  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    if( savedInstanceState == null ){
      // A fresh start has no pending sync, and "" is used instead of null because later code calls
      // length() and equals() on it.
      this.str_cartSyncRequestId = "";
      this.is_continueCheckout = false;
    }else{
      // getString yields null when the key is absent, so the next line normalises it to "".
      this.str_cartSyncRequestId = savedInstanceState.getString(CartInvoicedataActivity.STATE_REQUESTID);
      if( this.str_cartSyncRequestId == null ) this.str_cartSyncRequestId = "";
      this.is_continueCheckout = savedInstanceState.getBoolean(CartInvoicedataActivity.STATE_CONTINUECHECKOUT, false);
    }
    
    // Connect to PsoService
    this.obj_service = PsoServiceHelper.getInstance(this);

    // Fetch invoicedata or get invoice data from db
    if( savedInstanceState != null && savedInstanceState.containsKey(CartInvoicedataActivity.STATE_INVOICEDATA) ){
      // A restored parcel wins over the database, so input typed before a rotation survives it.
      this.obj_invoiceData = savedInstanceState.getParcelable(CartInvoicedataActivity.STATE_INVOICEDATA);
    }else{
      // If this yields null, onResume leaves the fields as laid out and checkDependencies creates
      // a new InvoiceData on the first read.
      this.obj_invoiceData = DesignerHelper.getInvoiceData(OpenHelper.getInstance(this));
    }

    // Setup view
    setContentView(R.layout.activity_cart_invoicedata);

    // Show the Up button in the action bar.
    getSupportActionBar().setHomeButtonEnabled(true);

    // Register listeners
    findViewById(R.id.btn_back).setOnClickListener(this);
    findViewById(R.id.btn_continue).setOnClickListener(this);
    ((CheckBox)findViewById(R.id.ckb_shipAddress)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Show or hide ship address form
        CartInvoicedataActivity.this.findViewById(R.id.ll_shipAddress).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        
        // Scroll to the ship address form once it is shown
        if( isChecked ){
          // The scroll is posted so that it runs after the layout pass that makes the ship section
          // visible; it scrolls by the checkbox's top offset within its parent.
          final ScrollView obj_view = (ScrollView)findViewById(R.id.ll_invoiceData);
          obj_view.post(new Runnable() { 
              public void run() { 
                  obj_view.scrollTo(0, CartInvoicedataActivity.this.findViewById(R.id.ckb_shipAddress).getTop());
              } 
          });
        }
      }
    });

    // Dialog
    this.obj_alertBuilder = new AlertDialog.Builder(this);
    // A null listener means OK only closes the dialog.
    this.obj_alertBuilder.setPositiveButton("OK", null);

    // Init form field references
    this.rbn_male = (RadioButton)findViewById(R.id.rbn_male);
    this.rbn_female = (RadioButton)findViewById(R.id.rbn_female);
    this.txt_firstName = (EditText)findViewById(R.id.txt_firstName);
    this.txt_lastName = (EditText)findViewById(R.id.txt_lastName);
    this.txt_company = (EditText)findViewById(R.id.txt_company);
    this.txt_street = (EditText)findViewById(R.id.txt_street);
    this.txt_addressAddition = (EditText)findViewById(R.id.txt_addressAddition);
    this.txt_zip = (EditText)findViewById(R.id.txt_zip);
    this.txt_city = (EditText)findViewById(R.id.txt_city);
    this.txt_mail = (EditText)findViewById(R.id.txt_mail);
    this.ckb_newsletter = (CheckBox)findViewById(R.id.ckb_newsletter);
    this.txt_telephone = (EditText)findViewById(R.id.txt_telephone);
    this.txt_telefax = (EditText)findViewById(R.id.txt_telefax);
    this.ckb_shipAddress = (CheckBox)findViewById(R.id.ckb_shipAddress);
    this.rbn_shipMale = (RadioButton)findViewById(R.id.rbn_shipMale);
    this.rbn_shipFemale = (RadioButton)findViewById(R.id.rbn_shipFemale);
    this.txt_shipFirstName = (EditText)findViewById(R.id.txt_shipFirstName);
    this.txt_shipLastName = (EditText)findViewById(R.id.txt_shipLastName);
    this.txt_shipCompany = (EditText)findViewById(R.id.txt_shipCompany);
    this.txt_shipStreet = (EditText)findViewById(R.id.txt_shipStreet);
    this.txt_shipAddressAddition = (EditText)findViewById(R.id.txt_shipAddressAddition);
    this.txt_shipZip = (EditText)findViewById(R.id.txt_shipZip);
    this.txt_shipCity = (EditText)findViewById(R.id.txt_shipCity);
  }



  @Override
  protected void onStart() {
    super.onStart();

    // "&cd" sets the screen name on the tracker, and an app view hit is sent on every start,
    // including returns from the payment step.
    this.obj_gaTracker = PsoApplication.getGaTracker();
    this.obj_gaTracker.set("&cd", "Checkout.Address");
    this.obj_gaTracker.send(MapBuilder.createAppView().build());
  }



  @Override
  protected void onResume() {
    super.onResume();

    // Listen to service
    this.obj_service.setOnResponseListener(this);
    this.obj_service.setOnUploadProgressListener(this);

    // Prefill form with stored invoice data
    if( this.obj_invoiceData != null ){
      // A salutation of 2 checks male and 1 checks female; any other value leaves both radio
      // buttons unchecked.
      this.rbn_male.setChecked(this.obj_invoiceData.int_salutation == 2);
      this.rbn_female.setChecked(this.obj_invoiceData.int_salutation == 1);
      this.txt_firstName.setText(this.obj_invoiceData.str_firstName);
      this.txt_lastName.setText(this.obj_invoiceData.str_lastName);
      this.txt_company.setText(this.obj_invoiceData.str_company);
      this.txt_street.setText(this.obj_invoiceData.str_street);
      this.txt_addressAddition.setText(this.obj_invoiceData.str_addressAddition);
      this.txt_zip.setText(this.obj_invoiceData.str_zip);
      this.txt_city.setText(this.obj_invoiceData.str_city);
      this.txt_mail.setText(this.obj_invoiceData.str_mail);
      this.txt_telephone.setText(this.obj_invoiceData.str_telephone);
      this.txt_telefax.setText(this.obj_invoiceData.str_telefax);
      this.ckb_newsletter.setChecked(this.obj_invoiceData.is_newsletter);

      // The ship form is filled only when the flag is set and an address object exists; otherwise
      // it is hidden.
      if( this.obj_invoiceData.is_shipAddress && this.obj_invoiceData.obj_shipAddress != null ){
        // Setup ship address to be visible with prefilled data
        this.ckb_shipAddress.setChecked(true);
        // setChecked fires the change listener only when the state actually changes, so the
        // visibility is set here explicitly for a box that was already checked.
        findViewById(R.id.ll_shipAddress).setVisibility(View.VISIBLE);

        this.rbn_shipMale.setChecked(this.obj_invoiceData.obj_shipAddress.int_salutation == 2);
        this.rbn_shipFemale.setChecked(this.obj_invoiceData.obj_shipAddress.int_salutation == 1);
        this.txt_shipFirstName.setText(this.obj_invoiceData.obj_shipAddress.str_firstName);
        this.txt_shipLastName.setText(this.obj_invoiceData.obj_shipAddress.str_lastName);
        this.txt_shipCompany.setText(this.obj_invoiceData.obj_shipAddress.str_company);
        this.txt_shipStreet.setText(this.obj_invoiceData.obj_shipAddress.str_street);
        this.txt_shipAddressAddition.setText(this.obj_invoiceData.obj_shipAddress.str_addressAddition);
        this.txt_shipZip.setText(this.obj_invoiceData.obj_shipAddress.str_zip);
        this.txt_shipCity.setText(this.obj_invoiceData.obj_shipAddress.str_city);

      }else{
        // Setup ship address to be hidden
        findViewById(R.id.ll_shipAddress).setVisibility(View.GONE);
        // Same as above: when the box is already unchecked no listener fires, so hiding the
        // section cannot rely on setChecked.
        this.ckb_shipAddress.setChecked(false);

      }
    }

    // Redeliver a cart sync result that finished while paused
    if( this.str_cartSyncRequestId.length() > 0 && this.obj_service.isRequestFinished(this.str_cartSyncRequestId) ) this.obj_service.redeliverResult(this.str_cartSyncRequestId);
  }



  /**
   * Show an alert message.
   */
  protected void alert(String str_message) {
    // onSaveInstanceState reuses checkDependencies, so without this guard a validation message
    // would pop up while the activity is going to the background.
    if( this.is_savingState ) return;
    this.obj_alertBuilder.setMessage(str_message);
    this.obj_alertBuilder.show().setCanceledOnTouchOutside(true);
  }



  /**
   * Read values from form, set object and check for required business logic. Shows an alert for the first invalid field.
   * 
   * @return True if all is valid.
   */
  protected boolean checkDependencies() {
    // The invoice checks form an else-if chain, so only the first failing field raises an alert.
    boolean is_valid = true;

    // Read fields
    if( this.obj_invoiceData == null ) this.obj_invoiceData = new InvoiceData();

    // Male maps to 2 and anything else to 1, so a form with neither button checked is stored as
    // female.
    this.obj_invoiceData.int_salutation = this.rbn_male.isChecked() ? 2 : 1;
    // Every value is trimmed, so a field holding only spaces counts as empty in the checks below.
    this.obj_invoiceData.str_firstName = this.txt_firstName.getText().toString().trim();
    this.obj_invoiceData.str_lastName = this.txt_lastName.getText().toString().trim();
    this.obj_invoiceData.str_company = this.txt_company.getText().toString().trim();
    this.obj_invoiceData.str_street = this.txt_street.getText().toString().trim();
    this.obj_invoiceData.str_addressAddition = this.txt_addressAddition.getText().toString().trim();
    this.obj_invoiceData.str_zip = this.txt_zip.getText().toString().trim();
    this.obj_invoiceData.str_city = this.txt_city.getText().toString().trim();
    this.obj_invoiceData.str_mail = this.txt_mail.getText().toString().trim();
    this.obj_invoiceData.str_telephone = this.txt_telephone.getText().toString().trim();
    this.obj_invoiceData.str_telefax = this.txt_telefax.getText().toString().trim();
    this.obj_invoiceData.is_newsletter = this.ckb_newsletter.isChecked();

    // Validate input
    if( this.obj_invoiceData.str_firstName.equals("") ){
      alert("Sie müssen den Vornamen auf der Rechnungsadresse angeben!");
      is_valid = false;
    }else if( this.obj_invoiceData.str_lastName.equals("") ){
      alert("Sie müssen den Nachnamen auf der Rechnungsadresse angeben!");
      is_valid = false;
    }else if( this.obj_invoiceData.str_street.equals("") ){
      alert("Sie müssen die Straße und Hausnummer auf der Rechnungsadresse angeben!");
      is_valid = false;
    }else if( this.obj_invoiceData.str_zip.equals("") ){
      alert("Sie müssen die Postleitzahl auf der Rechnungsadresse angeben!");
      is_valid = false;
    }else if( !this.obj_invoiceData.str_zip.matches("\\d{4,5}") ){
      alert("Die Postleitzahl auf der Rechnungsadresse ist nicht korrekt!");
      is_valid = false;
    }else if( this.obj_invoiceData.str_city.equals("") ){
      alert("Sie müssen die Stadt auf der Rechnungsadresse angeben!");
      is_valid = false;
    }else if( this.obj_invoiceData.str_mail.equals("") ){
      alert("Sie müssen ihre E-Mailadresse angeben!");
      is_valid = false;
    }else if( this.obj_invoiceData.str_telephone.equals("") ){
      alert("Sie müssen ihre Telefonnummer angeben!");
      is_valid = false;
    }

    // The ship address is read even when the invoice address is not valid, so a saved state
    // keeps it; it is checked only once the invoice address is valid.
    {
      //
      // BUILD SHIP ADDRESS IF NECESSARY
      //

      if( this.ckb_shipAddress.isChecked() ){
        this.obj_invoiceData.is_shipAddress = true;
        // A new Address is created on each call, so no value from an earlier read survives into
        // this one.
        this.obj_invoiceData.obj_shipAddress = new Address();

        // Same mapping as the invoice salutation: male gives 2, otherwise 1.
        this.obj_invoiceData.obj_shipAddress.int_salutation = this.rbn_shipMale.isChecked() ? 2 : 1;
        this.obj_invoiceData.obj_shipAddress.str_firstName = this.txt_shipFirstName.getText().toString().trim();
        this.obj_invoiceData.obj_shipAddress.str_lastName = this.txt_shipLastName.getText().toString().trim();
        this.obj_invoiceData.obj_shipAddress.str_company = this.txt_shipCompany.getText().toString().trim();
        this.obj_invoiceData.obj_shipAddress.str_street = this.txt_shipStreet.getText().toString().trim();
        this.obj_invoiceData.obj_shipAddress.str_addressAddition = this.txt_shipAddressAddition.getText().toString().trim();
        this.obj_invoiceData.obj_shipAddress.str_zip = this.txt_shipZip.getText().toString().trim();
        this.obj_invoiceData.obj_shipAddress.str_city = this.txt_shipCity.getText().toString().trim();

        // Validate ship address
        if( !is_valid ){
          // The invoice address has shown its alert.
        }else if( this.obj_invoiceData.obj_shipAddress.str_firstName.equals("") ){
          // The ship checks run only when the invoice address passed, so the user still sees at
          // most one alert, in the same order of rules as the invoice address.
          alert("Sie müssen den Vornamen auf der Lieferadresse angeben!");
          is_valid = false;
        }else if( this.obj_invoiceData.obj_shipAddress.str_lastName.equals("") ){
          alert("Sie müssen den Nachnamen auf der Lieferadresse angeben!");
          is_valid = false;
        }else if( this.obj_invoiceData.obj_shipAddress.str_street.equals("") ){
          alert("Sie müssen die Straße und Hausnummer auf der Lieferadresse angeben!");
          is_valid = false;
        }else if( this.obj_invoiceData.obj_shipAddress.str_zip.equals("") ){
          alert("Sie müssen die Postleitzahl auf der Lieferadresse angeben!");
          is_valid = false;
        }else if( !this.obj_invoiceData.obj_shipAddress.str_zip.matches("\\d{4,5}") ){
          alert("Die Postleitzahl auf der Lieferadresse ist nicht korrekt!");
          is_valid = false;
        }else if( this.obj_invoiceData.obj_shipAddress.str_city.equals("") ){
          alert("Sie müssen die Stadt auf der Lieferadresse angeben!");
          is_valid = false;
        }
      }else{
        // An unchecked box clears the ship address, so obj_invoiceData never keeps an address
        // whose form is hidden.
        this.obj_invoiceData.is_shipAddress = false;
        this.obj_invoiceData.obj_shipAddress = null;
      }
    }

    // False means an alert has already been shown, unless the call came from onSaveInstanceState.
    return is_valid;
  }



  @SuppressLint("NewApi")
  @Override
  public void onClick(View view) {
    switch( view.getId() ){
      case R.id.btn_continue:
        // Besides validating, this call writes the form into obj_invoiceData, which syncCart sends
        // below.
        boolean is_dataValid = this.checkDependencies();
        if( is_dataValid ){
          // Display status if no internet connection
          if( !Connectivity.isConnected(Connectivity.getNetworkInfo(this)) ){
            // The break leaves the switch, so neither an upload nor a sync starts while offline.
            NotifyDialog.getInstance(null, this.getString(R.string.noInternetConnection)).showStateloss(this.getSupportFragmentManager(), "noInternetConnection");
            break;
          }

          // Sync cart
          if( this.obj_service.isUploadFinished() && this.obj_service.isUploadSuccessful() ){
            // Upload already done
            this.dlg_progress = new ProgressDialog(this);
            this.dlg_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dlg_progress.setMessage("Daten werden übertragen");
            this.dlg_progress.setCanceledOnTouchOutside(false);
            this.dlg_progress.show();

            // Sync now
            this.str_cartSyncRequestId = this.obj_service.syncCart(this.obj_invoiceData);

          }else{
            // Upload first
            this.is_continueCheckout = true;
            // A new upload starts only when the previous one has finished, that is, when it
            // failed. An upload still running is left alone, and its onUploadFinish will chain the
            // sync.
            if( this.obj_service.isUploadFinished() ) this.obj_service.uploadImages();

            // Show upload dialog
            this.dlg_progress = new ProgressDialog(this);
            this.dlg_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.dlg_progress.setMessage("Bild-Upload");
            // Passing null hides the "n/max" counter under the bar; this setter exists only from
            // Honeycomb on, hence the version check.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) this.dlg_progress.setProgressNumberFormat(null);
            // The dialog cannot be cancelled, so only onUploadFinish or onDestroy removes it.
            this.dlg_progress.setCancelable(false);
            this.dlg_progress.setMax(100);
            // The bar starts at the service's current percentage, so an upload already under way
            // is not shown as zero.
            this.dlg_progress.setProgress(this.obj_service.getUploadProgress());
            this.dlg_progress.setCanceledOnTouchOutside(false);
            this.dlg_progress.show();
          }
        }
        break;

      case R.id.btn_back:
        // The back button behaves exactly like the system back key.
        this.onBackPressed();
        break;
    }
  }



  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean is_handled;

    switch( item.getItemId() ){
      case android.R.id.home:
        // This ID represents the Home or Up button. In the case of this
        // activity, the Up button is shown. Use NavUtils to allow users
        // to navigate up one level in the application structure.
        NavUtils.navigateUpFromSameTask(this);
        is_handled = true;
        break;

      default:
        // Any other menu item is passed on to the base class.
        is_handled = super.onOptionsItemSelected(item);
        break;
    }

    return is_handled;
  }

  @Override
  public void onUploadStart() {
  }

  @Override
  public void onUploadProgress(int int_percent) {
    // The null check covers progress events that arrive before any dialog has been created.
    if( this.dlg_progress != null ) this.dlg_progress.setProgress(int_percent);
  }

  @Override
  public void onUploadFinish() {
    // Upload finishes not triggered by the continue button are ignored, so a background upload
    // never starts a sync on its own.
    if( this.is_continueCheckout ){
      // Cancel this flag
      this.is_continueCheckout = false;

      // Remove progress dialog
      if( dlg_progress != null ) this.dlg_progress.dismiss();

      // Was upload successful?
      if( this.obj_service.isUploadSuccessful() ){
        // Show sync dialog
        this.dlg_progress = new ProgressDialog(this);
        this.dlg_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dlg_progress.setMessage("Daten werden übertragen");
        this.dlg_progress.setCanceledOnTouchOutside(false);
        this.dlg_progress.show();

        // Sync now
        this.str_cartSyncRequestId = this.obj_service.syncCart(this.obj_invoiceData);

      }else{
        // Image could not be uploaded
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        // This uses its own builder instead of alert(), so the message is shown whatever
        // is_savingState says.
        d.setMessage("Ein Bild konnte nicht hochgeladen werden, bitte versuchen sie es später wieder.");
        d.setPositiveButton("OK", null);
        d.show().setCanceledOnTouchOutside(true);
      }
    }
  }

  @Override
  public boolean onError(String str_requestID, Object obj_error) {
    boolean is_handled = false;

    // Errors for request ids other than this activity's own return false and change nothing here.
    if( this.str_cartSyncRequestId.equals(str_requestID) ){
      // Remove progress dialog
      if( this.dlg_progress != null ) this.dlg_progress.dismiss();

      // Delete request id
      this.str_cartSyncRequestId = "";
      // Resetting the flag means a later upload finish does not start another sync after the
      // failure.
      this.is_continueCheckout = false;

      // Show error message
      NotifyDialog.getInstance(null, "Fehler bei der Übertragung des Warenkorbes. Bitte versuchen sie es später erneut.")
          .showStateloss(getSupportFragmentManager(), "error");

      is_handled = true;
    }


    return is_handled;
  }

  @Override
  public boolean onFault(String str_requestID, Object obj_fault) {
    boolean is_handled = false;

    // Same handling as onError: only this activity's own pending sync is acted on.
    if( this.str_cartSyncRequestId.equals(str_requestID) ){
      // Remove progress dialog
      if( this.dlg_progress != null ) this.dlg_progress.dismiss();

      // Delete request id
      this.str_cartSyncRequestId = "";
      this.is_continueCheckout = false;

      // Show error message
      NotifyDialog.getInstance(null, "Fehler bei der Übertragung des Warenkorbes. Bitte versuchen sie es später erneut.")
          .showStateloss(getSupportFragmentManager(), "error");

      is_handled = true;
    }

    return is_handled;
  }

  @Override
  public boolean onSuccess(String str_requestID, Object obj_result) {
    boolean is_handled = false;

    if( this.str_cartSyncRequestId.equals(str_requestID) ){
      // Delete request id
      this.str_cartSyncRequestId = "";

      // Remove progress dialog
      if( this.dlg_progress != null ) this.dlg_progress.dismiss();

      // Cart sync successful?
      Bundle obj_cartStatus = (Bundle)obj_result;
      // All three flags and a successful upload are needed to proceed; a missing key counts as
      // false. For example, valid items but an unsynced invoice lands in the address branch below.
      if( obj_cartStatus.getBoolean(PsoService.RESULT_CART_INVOICEDATA_SYNCED, false) && obj_cartStatus.getBoolean(PsoService.RESULT_CART_ITEMS_VALID, false)
          && obj_cartStatus.getBoolean(PsoService.RESULT_CART_VALID, false) && this.obj_service.isUploadSuccessful() ){
        // Everything seems ok, switch to payment dialog
        Intent intent = new Intent(this, CartPaymentdataActivity.class);
        this.startActivity(intent);
      }else if( !this.obj_service.isUploadSuccessful() ){
        // Image was not uploaded successfully
        NotifyDialog.getInstance(null, "Ein Bild konnte nicht hochgeladen werden, bitte versuchen sie es später wieder.")
            .showStateloss(getSupportFragmentManager(), "errorImage");
      }else if( !obj_cartStatus.getBoolean(PsoService.RESULT_CART_INVOICEDATA_SYNCED, false) ){
        // Address data was not valid
        NotifyDialog.getInstance(null, "Ihre Adressdaten konnten nicht übertragen werden.\n\nBitte überprüfen sie ihre Angaben.")
            .showStateloss(getSupportFragmentManager(), "notAllProductsAvailable");
      }else if( !obj_cartStatus.getBoolean(PsoService.RESULT_CART_ITEMS_VALID, false) ){
        // Not all products are available
        NotifyDialog.getInstance(null, "Nicht alle Produkte sind zur Zeit lieferbar.\n\nBitte überprüfen sie ihren Warenkorb.")
            .showStateloss(getSupportFragmentManager(), "notAllProductsAvailable");
      }else{
        // Cart is not valid
        NotifyDialog.getInstance(null, "Nicht alle Produkte sind zur Zeit lieferbar.\n\nBitte überprüfen sie ihren Warenkorb.")
            .showStateloss(getSupportFragmentManager(), "notAllProductsAvailable");
      }

      is_handled = true;
    }

    return is_handled;
  }

  @Override
  public void onUploadFault() {
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Disconnect from service
    this.obj_service.removeOnResponseListener();
    this.obj_service.removeOnUploadProgressListener();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The progress dialog goes with this activity, so its window does not leak.
    if( this.dlg_progress != null ) this.dlg_progress.dismiss();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  
    // Refreshes obj_invoiceData from the current fields, and guarantees it is non-null, so the
    // saved parcel holds the latest input. No alert is shown while saving.
    this.is_savingState = true;
    this.checkDependencies();
    this.is_savingState = false;
    
    // These three values mirror what onCreate restores.
    outState.putParcelable(CartInvoicedataActivity.STATE_INVOICEDATA, this.obj_invoiceData);
    outState.putString(CartInvoicedataActivity.STATE_REQUESTID, this.str_cartSyncRequestId);
    // Saving the flag lets a recreated instance still chain the sync when the pending upload
    // finishes.
    outState.putBoolean(CartInvoicedataActivity.STATE_CONTINUECHECKOUT, this.is_continueCheckout);
  }
}
