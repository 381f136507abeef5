/*
 * Shows a form for creating or editing a driver billing address, with a toggle between a personal
 * variant (first and last name) and a business variant (company name and tax number). onCreate
 * binds every view, reads an optional address JSON from the intent, and fills the form from it. It
 * also wires a state drop-down popup and a layout listener that shrinks the root view while the
 * soft keyboard is open. Saving runs SaveAddressTask. The task validates and copies the form onto
 * an address object in onPreExecute, calls the service in doInBackground, and shows the result or
 * stays on the form in onPostExecute. Shared fields such as formTypeBusiness, addressToEdit and
 * addressUID carry state between these steps.
 */
package com.velmetra.fuelfeed.ui;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.android.gms.common.util.Strings;
import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.common.views.PopupWindowHelper;
import com.velmetra.fuelfeed.common.views.PopupWindowOption;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.hydip.wear.shared.network.messages.DriverBillingAddress;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountBillingAddressActivity extends AbstractActivity {

    /**
     * Static, so every instance of this activity shares one counter; getIdlingResource creates it
     * on first use.
     */
    private static CountingIdlingResource idlingResource;

    public static final String EXTRA_ADDRESS = "address";
    /**
     * Matches exactly four digits and nothing else: "2000" passes, while "200", "20001" and "2a00"
     * fail. onPreExecute compiles it for each save.
     */
    private static final String patternPostcode = "^[0-9]{4}$";

    /**
     * Creates the counter lazily with debug counting turned on (the second argument), then returns
     * that same instance on every later call.
     */
    public static CountingIdlingResource getIdlingResource() {

        if( idlingResource == null) {
            idlingResource = new CountingIdlingResource(AccountBillingAddressActivity.class.getName(), true);
        }
        return idlingResource;
    }

    /**
     * Decrements only while the counter reports busy, so calling it when already idle leaves the
     * count at zero rather than pushing it below zero, which Espresso rejects.
     */
    private void calmIdlingResources() {
        if (!getIdlingResource().isIdleNow()) {
            getIdlingResource().decrement();
        }
    }

    MenuBarControl menuBar;
    ScrollView mainScroll;
    View backButton;
    ViewGroup rootView;
    View loadingOverlay;
    View titleWrapper;
    EditText firstNameInputView;
    EditText lastNameInputView;
    EditText addressInputView;
    EditText aptInputView;
    EditText cityInputView;
    TextView stateInputView;
    EditText postcodeInputView;
    EditText companyNameInputView;
    EditText taxNumberInputView;

    TextView firstNameInputViewError;
    TextView lastNameInputViewError;
    TextView addressInputViewError;
    TextView aptInputViewError;
    TextView cityInputViewError;
    TextView stateInputViewError;
    TextView postcodeInputViewError;
    TextView companyNameInputViewError;
    TextView taxNumberInputViewError;

    View saveButton;
    View businessArea;
    View personalArea;
    View buttonPersonal;
    View buttonBusiness;
    ImageView buttonImagePersonal;
    ImageView buttonImageBusiness;
    TextView buttonLabelPersonal;
    TextView buttonLabelBusiness;

    /**
     * Holds the last popup built by the state field's click handler; that handler checks isShowing
     * on it to decide between closing the list and building a new one.
     */
    PopupWindow statePop;

    /**
     * Parsed from the EXTRA_ADDRESS JSON in onCreate. When non-null, a save updates this address;
     * when null, a save creates a new one.
     */
    DriverBillingAddress addressToEdit;
    private static final String[] STATES = {"NSW", "ACT", "VIC", "QLD", "SA", "WA", "TAS", "NT"};

    /**
     * Uid of the address being edited. It is sent beside the request body in updateAddress,
     * because doInBackground clears the uid inside the body.
     */
    String addressUID;

    String extraAddressString;

    /**
     * Height of rootView captured shortly after creation; the keyboard handling subtracts the
     * covered area from it.
     */
    int rootMeasuredHeight;
    /**
     * Written only by setAddressType and read in onPreExecute to choose which address type and
     * which fields are saved.
     */
    boolean formTypeBusiness;

    protected String getPageName() {
        return "AccountBillingAddressPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_billing_address);

        // Without the extra, addressToEdit and addressUID stay null and the screen works in create
        // mode.
        if(getIntent()!=null && getIntent().hasExtra(EXTRA_ADDRESS) ) {
           extraAddressString = getIntent().getExtras().getString(EXTRA_ADDRESS);
            addressToEdit = DriverBillingAddress.fromJsonString(extraAddressString, DriverBillingAddress.class);
            addressUID = addressToEdit.getUid();
        }

        menuBar = (MenuBarControl) findViewById(R.id.menuBar);
        rootView = (ViewGroup) findViewById(R.id.rootView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        titleWrapper = findViewById(R.id.titleWrapper);
        mainScroll = (ScrollView) findViewById(R.id.mainScroll);
        businessArea = findViewById(R.id.businessArea);
        personalArea = findViewById(R.id.personalArea);
        firstNameInputView = ((EditText) findViewById(R.id.firstyNameInputView));
        lastNameInputView = ((EditText) findViewById(R.id.lastNameInputView));

        firstNameInputViewError = ((TextView) findViewById(R.id.firstNameInputViewError));
        lastNameInputViewError = ((TextView) findViewById(R.id.lastNameInputViewError));
        addressInputView = (EditText) findViewById(R.id.addressInputView);
        aptInputView = (EditText) findViewById(R.id.aptInputView);
        cityInputView = (EditText) findViewById(R.id.cityInputView);
        stateInputView = (TextView) findViewById(R.id.stateInputView);
        postcodeInputView = (EditText) findViewById(R.id.postcodeInputView);
        companyNameInputView = (EditText) findViewById(R.id.companyNameInputView);
        taxNumberInputView = (EditText) findViewById(R.id.taxNumberInputView);

        addressInputViewError = (TextView) findViewById(R.id.addressInputViewError);
        aptInputViewError = (TextView) findViewById(R.id.aptInputViewError);
        cityInputViewError = (TextView) findViewById(R.id.cityInputViewError);
        stateInputViewError = (TextView) findViewById(R.id.stateInputViewError);
        postcodeInputViewError = (TextView) findViewById(R.id.postcodeInputViewError);
        companyNameInputViewError = (TextView) findViewById(R.id.companyNameInputViewError);
        taxNumberInputViewError = (TextView) findViewById(R.id.taxNumberInputViewError);

        buttonPersonal = findViewById(R.id.buttonPersonal);
        buttonImagePersonal = (ImageView) findViewById(R.id.buttonImagePersonal);
        buttonLabelPersonal = (TextView) findViewById(R.id.buttonLabelPersonal);
        buttonBusiness = findViewById(R.id.buttonBusiness);
        buttonImageBusiness = (ImageView) findViewById(R.id.buttonImageBusiness);
        buttonLabelBusiness = (TextView) findViewById(R.id.buttonLabelBusiness);

        // Both toggle buttons go through setAddressType, which also resets their accessibility
        // descriptions to match the selection.
        buttonPersonal.setOnClickListener((v) -> {
            setAddressType(false);
        });
        buttonPersonal.setContentDescription("Personal, selected");
        buttonBusiness.setOnClickListener((v) -> {
            setAddressType(true);
        });
        buttonPersonal.setContentDescription("Business");

        saveButton = findViewById(R.id.saveCard);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener((v) -> {
            finish();
        });

        saveButton.setOnClickListener((v) -> {
            saveAddress();
        });

        // Measuring with zero specs (UNSPECIFIED) gives the field a measured width before its
        // first layout. The popup below uses that width.
        stateInputView.measure(0, 0);
        stateInputView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap while the list is open closes it and clears the reference, so the
                // field acts as a toggle.
                if(statePop != null && statePop.isShowing()) {
                    statePop.dismiss();
                    statePop = null;
                    return;
                }

                ViewGroup menu = PopupWindowHelper.createLayout(AccountBillingAddressActivity.this);
                menu.setContentDescription("Select state list");

                // The popup is as wide as the state field's measured width, so the list lines up
                // under it.
                statePop = new PopupWindow(menu, stateInputView.getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                statePop.setOnDismissListener(() -> {
                });

                // Expects the tag of each clicked item to be its PopupWindowOption. Setting the
                // text fires the field's FCTextWatcher, which hides any state error.
                View.OnClickListener onOptionClick = (v1)  -> {
                    PopupWindowOption opt = (PopupWindowOption) v1.getTag();
                    stateInputView.setText(opt.getDisplayName());
                    statePop.dismiss();
                    stateInputView.announceForAccessibility(opt.getDisplayName() + " selected");
                };

                // Builds one item per entry of STATES in array order, with the same code used as
                // both value and display name.
                for (String option : STATES) {
                    View optionView = PopupWindowHelper.createItemWithOption(AccountBillingAddressActivity.this ,new PopupWindowOption(option, option), onOptionClick );
                    optionView.setContentDescription("state_option_" + option);
                    menu.addView(optionView);
                }

                statePop.setBackgroundDrawable(new BitmapDrawable());

                // A BadTokenException from showing the popup is logged instead of propagated, so a
                // tap that arrives when the window cannot host a popup does not crash the screen.
                try {
                    statePop.showAsDropDown(stateInputView);
                } catch (WindowManager.BadTokenException e) {
                    Log.e(this.getClass().getName(), e.toString());
                }

                stateInputView.announceForAccessibility("State list is open, tap below state view to see the options");
            }
        });
        // Defaults to the first entry of STATES; fillFields replaces it when the edited address
        // has a state.
        stateInputView.setText(STATES[0]);

        // The measured height is read in a posted runnable, so it holds whatever measurement has
        // run by the time the queue reaches it.
        rootView.measure(0, 0);
        rootView.post(()-> {
            rootMeasuredHeight = rootView.getMeasuredHeight();
        });

        // Detects the soft keyboard by comparing the visible display frame height between layout
        // passes. A shrink pins rootView to a smaller fixed height, and a growth restores
        // MATCH_PARENT.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);

                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // On the first callback the stored height is still 0, so the listener only records
                // a baseline and does not resize anything.
                if (lastVisibleDecorViewHeight != 0) {
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight) {
                        //keyboard open
                        rootView.post(() -> {
                            // Covered height is the decor height minus the visible bottom, less a
                            // 50 dp allowance. Example: decor 2400 px and visible bottom 1500 px
                            // give 900 px. If 50 dp is 150 px, that becomes 750 px, and with
                            // rootMeasuredHeight 2200 the root is set to 1450 px.
                            int currentNavigationBarHeight = getWindow().getDecorView().getHeight() - windowVisibleDisplayFrame.bottom;
                            int currentNavigationBarSizePaddingCorrection = (int) ViewUtils.convertDpToPixel(50, AccountBillingAddressActivity.this);
                            currentNavigationBarHeight = currentNavigationBarHeight - currentNavigationBarSizePaddingCorrection;

                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                            layoutParams.height = rootMeasuredHeight - currentNavigationBarHeight;
                            rootView.setLayoutParams(layoutParams);
                        });
                    } else if (lastVisibleDecorViewHeight < visibleDecorViewHeight) {
                        //keyboard closed
                        rootView.post(() -> {
                            FrameLayout.LayoutParams layoutParams =
                                    (FrameLayout.LayoutParams) rootView.getLayoutParams();
                            // Undoes the fixed height set while the keyboard was open.
                            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            rootView.setLayoutParams(layoutParams);
                        });
                    }
                }
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });

        // INVISIBLE rather than GONE keeps each error's space reserved, so showing one later does
        // not shift the form.
        hideErrors();

        // One watcher per field, each tied to its own error label, so editing one field hides only
        // that field's error.
        addressInputView.addTextChangedListener(new FCTextWatcher(addressInputViewError));
        aptInputView.addTextChangedListener(new FCTextWatcher(aptInputViewError));
        cityInputView.addTextChangedListener(new FCTextWatcher(cityInputViewError));
        stateInputView.addTextChangedListener(new FCTextWatcher(stateInputViewError));
        postcodeInputView.addTextChangedListener(new FCTextWatcher(postcodeInputViewError));
        companyNameInputView.addTextChangedListener(new FCTextWatcher(companyNameInputViewError));
        taxNumberInputView.addTextChangedListener(new FCTextWatcher(taxNumberInputViewError));
        firstNameInputView.addTextChangedListener(new FCTextWatcher(firstNameInputViewError));
        lastNameInputView.addTextChangedListener(new FCTextWatcher(lastNameInputViewError));

        // The form starts as personal; fillFields may then switch it to the stored type, so this
        // call must come first.
        setAddressType(false);
        fillFields();

    }

    /**
     * Switches the form between personal and business. It updates the button backgrounds, tints,
     * text colours and accessibility descriptions, and shows only the matching field area. The
     * value stored in formTypeBusiness decides which type is saved.
     */
    private void setAddressType(boolean isBusiness) {
        formTypeBusiness = isBusiness;

        buttonPersonal.setBackgroundResource(isBusiness  ? R.drawable.fc_rounded_border_button : R.drawable.fc_rounded_border_button_selected);
        if(!isBusiness){
            buttonPersonal.setContentDescription("Personal, selected");
            buttonBusiness.setContentDescription("Business");
            buttonPersonal.announceForAccessibility("Selected personal");
            buttonImagePersonal.setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else{
            buttonPersonal.setContentDescription("Personal");
            buttonBusiness.setContentDescription("Business, selected");
            buttonBusiness.announceForAccessibility("Selected business");
            buttonImagePersonal.setColorFilter(null);
        }
        buttonLabelPersonal.setTextColor(ContextCompat.getColor(this, isBusiness ? R.color.usual_text_color : R.color.white));
        buttonBusiness.setBackgroundResource(isBusiness ? R.drawable.fc_rounded_border_button_selected : R.drawable.fc_rounded_border_button);

        if(isBusiness){
            buttonImageBusiness.setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else{
            buttonImageBusiness.setColorFilter(null);
        }
        buttonLabelBusiness.setTextColor(ContextCompat.getColor(this, isBusiness ? R.color.white :  R.color.usual_text_color));
        // GONE takes the hidden area out of the layout. Text typed there stays in its views, but
        // onPreExecute writes only the selected type's fields.
        businessArea.setVisibility(isBusiness ? View.VISIBLE : View.GONE);
        personalArea.setVisibility( isBusiness ? View.GONE : View.VISIBLE );
    }

    @Override
    protected void onResume() {
        super.onResume();
        menuBar.markProfile();
    }

    @Override
    public void onMenuBarSelectedItem(int index) {
        // Any menu bar selection closes this screen, whatever the index.
        finish();
    }

    /**
     * Copies each non-null field of addressToEdit into its view. A null field leaves the view as
     * it was, so a missing state keeps the default first entry.
     */
    private void fillFields(){

        if(addressToEdit != null){

            if(addressToEdit.getStreetAddress() != null) {
                addressInputView.setText(addressToEdit.getStreetAddress());
            }

            if(addressToEdit.getApartmentNo() != null){
                aptInputView.setText(addressToEdit.getApartmentNo());
            }

            if(addressToEdit.getCity() != null) {
                cityInputView.setText(addressToEdit.getCity());
            }

            if(addressToEdit.getState() != null) {
                stateInputView.setText(addressToEdit.getState());
            }

            if(addressToEdit.getPostcode() != null) {
                postcodeInputView.setText(addressToEdit.getPostcode());
            }

            if(addressToEdit.getCompanyName() != null) {
                companyNameInputView.setText(addressToEdit.getCompanyName());
            }

            if(addressToEdit.getTaxNumber() != null) {
                taxNumberInputView.setText(addressToEdit.getTaxNumber());
            }

            if(addressToEdit.getFirstName() != null) {
                firstNameInputView.setText(addressToEdit.getFirstName());
            }

            if(addressToEdit.getLastName() != null) {
                lastNameInputView.setText(addressToEdit.getLastName());
            }

            // The type is switched only when the stored type is non-null; otherwise the personal
            // default set in onCreate remains.
            if(addressToEdit.getAddressType() != null) {
                setAddressType(addressToEdit.isBusiness());
            }

        }

    }
    /**
     * Shown by onPreExecute only when a request will be sent, and hidden again in onPostExecute.
     */
    public void setLoading( boolean loading ){
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void hideErrors(){
        addressInputViewError.setVisibility(View.INVISIBLE);
        aptInputViewError.setVisibility(View.INVISIBLE);
        cityInputViewError.setVisibility(View.INVISIBLE);
        stateInputViewError.setVisibility(View.INVISIBLE);
        postcodeInputViewError.setVisibility(View.INVISIBLE);
        companyNameInputViewError.setVisibility(View.INVISIBLE);
        taxNumberInputViewError.setVisibility(View.INVISIBLE);
        firstNameInputViewError.setVisibility(View.INVISIBLE);
        lastNameInputViewError.setVisibility(View.INVISIBLE);
    }

    /**
     * In edit mode the task writes the form values directly onto addressToEdit; in create mode it
     * builds a fresh address object.
     */
    private void saveAddress(){

        if( addressToEdit != null) {
            new SaveAddressTask(addressToEdit, true).execute();
        }
        else {
            new SaveAddressTask(null, false).execute();
        }

    }

    /**
     * Returns true at the first stored address whose default flag is true. A null list, an empty
     * list, or flags that are all null or false give false. It reads the locally stored list from
     * prefs, not the server.
     */
    private Boolean hasAnyDefaultAddress() {

        List<DriverBillingAddress> allAddresses = prefs.getBillingAddresses();
        DriverBillingAddress anyDefaultItem = null;
        if(allAddresses != null) {
            for (DriverBillingAddress item : allAddresses) {
                if(item.getDefaultAddress() != null && item.getDefaultAddress()) {
                    anyDefaultItem = item;
                    break;
                }
            }
        }
        return anyDefaultItem != null;
    }

    /**
     * Hides its error label on any change to the watched text, including programmatic setText
     * calls from fillFields and from the state picker.
     */
    private class FCTextWatcher implements TextWatcher {

        TextView errorControl;

        public FCTextWatcher(TextView errorControl) {
            this.errorControl = errorControl;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            errorControl.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Validates the form and copies it onto the address object in onPreExecute, sends it in
     * doInBackground, and reports the outcome in onPostExecute. The invalid flag carries the
     * validation result across all three steps.
     */
    private class SaveAddressTask extends AsyncTaskEx<Void, Void, Void> {

        /**
         * Set by any failed check in onPreExecute and never reset, so each save click needs a new
         * task instance, as saveAddress creates.
         */
        boolean invalid;
        DriverBillingAddress address;
        WsHTTPResponse<DriverBillingAddress> response;
        boolean editExisting;

        public SaveAddressTask(DriverBillingAddress address, boolean editExisting) {
            this.address = address;
            this.editExisting = editExisting;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(address == null) {
                address = new DriverBillingAddress();
            }

            // Every value is trimmed, so a field holding only spaces becomes an empty string
            // before the required-field checks.
            String taxNumberField = taxNumberInputView.getText().toString().trim();
            String cityField = cityInputView.getText().toString().trim();
            String streetAddressField = addressInputView.getText().toString().trim();
            String apartmentNoField = aptInputView.getText().toString().trim();
            String stateField = stateInputView.getText().toString().trim();
            String postCodeField = postcodeInputView.getText().toString().trim();
            String companyNameField = companyNameInputView.getText().toString().trim();
            String firstNameField = firstNameInputView.getText().toString().trim();
            String lastNameField = lastNameInputView.getText().toString().trim();

            // The type is set before the isBusiness check below, so that check follows the toggle
            // rather than the type the edited address had.
            address.setAddressType(formTypeBusiness ? DriverBillingAddress.ADDRESS_TYPE_BUSINESS : DriverBillingAddress.ADDRESS_TYPE_PERSONAL);

            // Only the fields for the selected type are written. A blank optional field is written
            // too, so an edit can clear it.
            if(address.isBusiness()){
                address.setTaxNumber(taxNumberField);
                address.setCompanyName(companyNameField);
            } else {
                address.setFirstName(firstNameField);
                address.setLastName(lastNameField);
            }
            // Every required field is checked instead of stopping at the first failure, so all
            // missing fields show their errors at once. City, street, state and postcode are
            // required; apartment, names, company and tax number are not checked.
            if(!Strings.isEmptyOrWhitespace(cityField))
                address.setCity(cityField);
            else {
                invalid = true;
                cityInputViewError.setVisibility(View.VISIBLE);
                cityInputViewError.announceForAccessibility(cityInputViewError.getText());
            }

            if(!Strings.isEmptyOrWhitespace(streetAddressField))
                address.setStreetAddress(streetAddressField);
            else {
                invalid = true;
                addressInputViewError.setVisibility(View.VISIBLE);
                addressInputViewError.announceForAccessibility(addressInputViewError.getText());
            }

            // Written even when empty, so an edit can clear the apartment number.
            address.setApartmentNo(apartmentNoField);

            if(!Strings.isEmptyOrWhitespace(stateField))
                address.setState(stateField);
            else {
                invalid = true;
                stateInputViewError.setVisibility(View.VISIBLE);
                stateInputViewError.announceForAccessibility(stateInputViewError.getText());
            }

            // The postcode is stored before the pattern check, so "12345" is written to the
            // address, fails the match, and marks the form invalid. The error text is set on each
            // path because one label carries two different messages.
            if(!Strings.isEmptyOrWhitespace(postCodeField)) {
                address.setPostcode(postCodeField);
                Pattern codePattern = Pattern.compile(patternPostcode);
                Matcher matcher = codePattern.matcher(postCodeField);
                if(!matcher.matches()) {
                    postcodeInputViewError.setText("Invalid postcode");
                    postcodeInputViewError.setVisibility(View.VISIBLE);
                    postcodeInputViewError.announceForAccessibility(postcodeInputViewError.getText());
                    invalid = true;
                }
            }
            else {
                invalid = true;
                postcodeInputViewError.setText("Postcode field is required");
                postcodeInputViewError.announceForAccessibility(postcodeInputViewError.getText());
                postcodeInputViewError.setVisibility(View.VISIBLE);
            }
            
            // The overlay appears only when a request will actually be sent.
            if(!invalid) {
                setLoading(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the form is invalid, no request is made and response stays null.
            if( !invalid ) {

                if(editExisting) {
                    // The uid is removed from the body; the address is identified by addressUID
                    // passed alongside it.
                    address.setUid( null );
                    response = service.updateAddress(address, addressUID);
                }
                else {
                    // A new address becomes the default when no stored address is flagged as
                    // default, for example when the stored list is null or empty.
                    if( !hasAnyDefaultAddress() ) {
                        address.setDefaultAddress(true);
                    }
                    response = service.addProfileAddress(address);
                }

            }
            return null;
        }


        @Override
        protected void onPostExecute(Void input) {
            super.onPostExecute(input);

            // When the activity is finishing, the result is dropped and no toast is shown.
            if (isFinishing()) {
                // this activity is finishing up
            } else {
                // this activity is still alive and kicking

                if(!invalid) {
                    // Runs only for a valid form, since response is null otherwise; for an invalid
                    // form the field errors shown in onPreExecute remain. Success shows the same
                    // "Address updated" toast for both add and edit, then closes the screen.
                    setLoading(false);
                    if (response.isValid()) {
                        Toast.makeText(AccountBillingAddressActivity.this,"Address updated",Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Uses the server error's message when one is present, and a generic
                        // message otherwise; the form stays open for another attempt.
                        String err = response.getError() != null ? response.getError().getMessage() : "Error adding address";
                        Toast.makeText(AccountBillingAddressActivity.this,err,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

}
