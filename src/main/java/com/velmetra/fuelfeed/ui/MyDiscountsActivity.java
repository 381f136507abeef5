/*
 * Lists the account's discounts and lets the user apply a new discount code from a dialog.
 * onResume loads the discounts behind a full-screen overlay, while pull-to-refresh on either the
 * list or the empty-state view reloads with only the swipe spinner. showDiscountDialog stores the
 * dialog's views in fields, and codeInputAction, setDialogLoading, setDiscountCodeError and
 * handleButtonValidState all act on the dialog opened most recently, so they must run only after
 * it. Both network calls run in AsyncTaskEx tasks, with the service call in doInBackground and
 * view updates in onPreExecute and onPostExecute. A code the server accepts closes the dialog,
 * shows a toast and reloads the list in pull-to-refresh mode.
 */
package com.velmetra.fuelfeed.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.dataplicity.core.network.ws.WsHTTPResponse;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.adapter.DiscountRecyclerAdapter;
import com.velmetra.fuelfeed.ui.controls.MenuBarControl;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.ApplyCodeResponse;
import com.velmetra.hydip.wear.shared.network.messages.DiscountCategory;
import com.velmetra.hydip.wear.shared.network.messages.DiscountGroup;

import java.util.ArrayList;

public class MyDiscountsActivity extends AbstractActivity {
    RecyclerView discountRecyclerView;
    SwipeRefreshLayout discountRecyclerRefreshView;
    SwipeRefreshLayout noDiscountsRefreshView;
    View loadingOverlay;
    View noDiscountsView;

    MenuBarControl menuBar;
    View backButton;

    View addDiscountCard;

    /**
     * The dialog from the last showDiscountDialog call; the close icon and a successful code
     * dismiss it.
     */
    AlertDialog currentDialog;

    /**
     * These views belong to the dialog now shown and are replaced each time showDiscountDialog
     * inflates a new one.
     */
    View currentDialogView;
    EditText currentDialogInputView;
    CardView addDiscountDialogButton;
    View dialogProgressView;
    TextView currentDialogErrorLabel;
    /**
     * Created once in onCreate; receives the flat list of titles and discounts that loadDiscounts
     * builds.
     */
    DiscountRecyclerAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_discounts);

        menuBar = findViewById(R.id.menuBar);
        backButton = findViewById(R.id.backButton);
        discountRecyclerView = findViewById(R.id.discountRecyclerView);
        discountRecyclerRefreshView = findViewById(R.id.discountRecyclerRefreshView);
        noDiscountsRefreshView = findViewById(R.id.noDiscountsRefreshView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        noDiscountsView = findViewById(R.id.noDiscountsView);
        addDiscountCard = findViewById(R.id.addDiscountCard);

        //set no discounts layout to be invisible by default
        noDiscountsRefreshView.setVisibility(View.INVISIBLE);

        //handle back button
        backButton.setOnClickListener((v) -> {
            finish();
        });

        //add discount handling
        addDiscountCard.setOnClickListener((v -> {
            showDiscountDialog();
        }));

        // setup adapter and layout manager lists
        discountRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DiscountRecyclerAdapter(this);
        discountRecyclerView.setAdapter(adapter);

        // The same colour is passed three times, so the spinner keeps one colour throughout its
        // cycle.
        discountRecyclerRefreshView.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.usual_text_color),
                ContextCompat.getColor(this, R.color.usual_text_color),
                ContextCompat.getColor(this, R.color.usual_text_color));
        discountRecyclerRefreshView.setProgressBackgroundColorSchemeResource(R.color.reloader_bkg);
        // Both refresh views reload in pull-to-refresh mode, so the overlay stays hidden and
        // onPostExecute stops their spinners.
        discountRecyclerRefreshView.setOnRefreshListener(() -> {
            loadDiscounts(true);
        });
        noDiscountsRefreshView.setOnRefreshListener(() -> {
            loadDiscounts(true);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        menuBar.markProfile();

        // Reloads on every resume, including the first one after onCreate, with the full overlay
        // instead of a swipe spinner.
        loadDiscounts(false);
    }

    /**
     * Builds and shows a new dialog on each call and stores its views in the fields so the input,
     * submit and error helpers can reach them; returns the dialog that is shown.
     */
    public AlertDialog showDiscountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_discount_code, null);
        View closeImage = dialogView.findViewById(R.id.closeImage);
        addDiscountDialogButton = dialogView.findViewById(R.id.addDiscountButton);
        currentDialogInputView = dialogView.findViewById(R.id.codeInputView);
        currentDialogInputView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        dialogProgressView = dialogView.findViewById(R.id.dialogProgressView);
        currentDialogErrorLabel = dialogView.findViewById(R.id.errorLabel);
        currentDialogErrorLabel.setVisibility(View.INVISIBLE);

        dialogProgressView.setVisibility(View.INVISIBLE);

        closeImage.setOnClickListener((v -> {
            currentDialog.dismiss();
        }));

        // The tag records the look last applied to the button. It starts at true while the button
        // is disabled, so the posted check below finds a mismatch when the input is empty and
        // animates the button from the enabled look to the disabled one.
        addDiscountDialogButton.setTag(true);
        addDiscountDialogButton.setEnabled(false);

        // Posted, so it runs after this method returns and the dialog is shown.
        addDiscountDialogButton.post(() -> {
            handleButtonValidState(currentDialogInputView, addDiscountDialogButton);
        });

        currentDialogInputView.setInputType(InputType.TYPE_CLASS_TEXT);

        builder.setView(dialogView);
        currentDialogView = dialogView;

        currentDialogInputView.setOnEditorActionListener((v, actionId, event) -> {
            // An unspecified action comes from an Enter key, where event is the key event, or
            // from a soft keyboard with no event. The ACTION_DOWN check stops a single key press
            // from submitting twice on key up.
            if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) ||
                    (actionId == EditorInfo.IME_ACTION_DONE)) {
                codeInputAction(currentDialogInputView);
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        });
        addDiscountDialogButton.setOnClickListener((v) -> {
            codeInputAction(currentDialogInputView);
        });

        currentDialogInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the previous server error and works out again whether the button
                // is enabled; for example, deleting the last character disables it.
                setDiscountCodeError(null);
                handleButtonValidState(currentDialogInputView, addDiscountDialogButton);
            }
        });
        currentDialog = builder.show();

        // Focus is requested 200 ms after the dialog is shown, and the inner post runs the
        // keyboard toggle after the focus request has been handled.
        currentDialogInputView.postDelayed(() -> {
            currentDialogInputView.requestFocus();
            currentDialogInputView.post(() -> {
                InputMethodManager imm = (InputMethodManager) currentDialogInputView.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,  0);
            });
        }, 200);
        return currentDialog;
    }

    /**
     * While a request runs, this hides and disables the submit button, locks the input and shows
     * the progress view in the button's place; false restores them.
     */
    private void setDialogLoading(boolean isLoading) {
        addDiscountDialogButton.setEnabled(!isLoading);
        addDiscountDialogButton.setAlpha(isLoading ? 0.f : 1.f);
        currentDialogInputView.setEnabled(!isLoading);
        addDiscountDialogButton.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        dialogProgressView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Submits the trimmed text of the input to the discount service. The keyboard is toggled
     * first, which hides it when it is up. The result is read only in onPostExecute, which maps
     * each failure status to a message under the input and treats any other status as success.
     */
    public void codeInputAction(EditText view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,  0);
        String codeInput = view.getText().toString().trim();

        AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
            // Set in doInBackground and read on the UI thread in onPostExecute.
            WsHTTPResponse<ApplyCodeResponse> result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setDiscountCodeError(null);
                setDialogLoading(true);

            }

            @Override
            protected Void doInBackground(Void... voids) {
                DataplicityServiceImpl srvc = DataplicityServiceImpl.getInstance(MyDiscountsActivity.this);
                result = srvc.applyDiscountCode(codeInput);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                setDialogLoading(false);
                // status codes: 2 already applied, 3 error, 4 invalid, 5 expired; anything else is success
                int resolvedStatus = result.isValid() ? result.getExpectedResponse().getResolvedStatus() : ApplyCodeResponse.DISCOUNT_CODE_RESULT_ERROR;
                if (resolvedStatus == ApplyCodeResponse.DISCOUNT_CODE_RESULT_ERROR) {
                    setDiscountCodeError("Error adding discount");
                }
                else if(resolvedStatus == ApplyCodeResponse.DISCOUNT_CODE_RESULT_ALREADY) {
                    setDiscountCodeError("Discount already applied to account");
                }
                else if(resolvedStatus == ApplyCodeResponse.DISCOUNT_CODE_RESULT_INVALID) {
                    setDiscountCodeError("Invalid code");
                }
                else if(resolvedStatus == ApplyCodeResponse.DISCOUNT_CODE_RESULT_EXPIRED) {
                    setDiscountCodeError("Expired code");
                }
                else {
                    // Close dialog, load discounts with PTR controls active, and fire toast showing success.
                    if(currentDialog != null && currentDialog.isShowing()) {
                        currentDialog.dismiss();
                    }

                    Toast.makeText(MyDiscountsActivity.this, "Discount added!", Toast.LENGTH_SHORT).show();
                    // Passing true keeps the overlay hidden and stops any swipe spinner when the
                    // load is done.
                    loadDiscounts(true);
                }
            }
        };
        task.execute();
    }
    /**
     * null resets the input to its normal background and hides the label; any other text switches
     * to the error background, then shows the label and announces it for accessibility. Padding is
     * set again to 14 dp in both cases because setting a background resource can replace the
     * view's padding with the drawable's.
     */
    private void setDiscountCodeError(String error) {
        int padding = (int) ViewUtils.convertDpToPixel(14, this);

        if (error == null) {
            currentDialogInputView.setBackgroundResource(R.drawable.discount_input_normal);
            currentDialogInputView.setPadding(padding, padding, padding, padding);
            currentDialogErrorLabel.setVisibility(View.INVISIBLE);
        } else {
            currentDialogInputView.setBackgroundResource(R.drawable.discount_input_error);
            currentDialogInputView.setPadding(padding, padding, padding, padding);
            currentDialogErrorLabel.setVisibility(View.VISIBLE);
            currentDialogErrorLabel.setText(error);
            currentDialogErrorLabel.announceForAccessibility(currentDialogErrorLabel.getText());
        }
    }

    public void setLoading(boolean isLoading) {
        loadingOverlay.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables the button when the input holds at least one character before trimming, so a code of
     * only spaces still enables it. When that differs from the state stored in the tag, the
     * button's alpha fades between 0.4 and 1 and the card colour moves between the disabled and
     * enabled colours over 400 ms; when nothing changes, no animation runs. The tag is then
     * updated, so repeated calls in the same state show nothing.
     */
    private void handleButtonValidState(TextView codeInput, CardView button) {
        if(codeInput.getText() == null) { return;}
        boolean isEnabled = !codeInput.getText().toString().isEmpty();
        Object tag = button.getTag();
        if (tag instanceof Boolean && ((Boolean) tag) != isEnabled) {

            AlphaAnimation buttonAnim = new AlphaAnimation(isEnabled ? 0.4f : 1f, isEnabled ? 1f : 0.4f);
            buttonAnim.setDuration(400);
            // setFillAfter keeps the final alpha after the animation ends.
            buttonAnim.setFillAfter(true);

            int disabledColor = Color.parseColor("#B4B4B4");
            int enabledColor = Color.parseColor("#00D1CC");
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), isEnabled ? disabledColor : enabledColor, isEnabled ? enabledColor : disabledColor);
            valueAnimator.setDuration(400);
            valueAnimator.addUpdateListener(animator -> {
                button.setCardBackgroundColor((Integer)animator.getAnimatedValue());
            });

            button.startAnimation(buttonAnim);
            valueAnimator.start();
        }
        button.setTag(isEnabled);
        button.setEnabled(isEnabled);
    }

    /**
     * Fetches all discount groups and flattens them, with titles, into one list for the adapter.
     * isPTRRefresh true means a swipe started the load, so the overlay is skipped and the spinners
     * are stopped afterwards; false shows the overlay and then hides it.
     */
    private void loadDiscounts(boolean isPTRRefresh) {

        AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {

            WsHTTPResponse<ArrayList<DiscountGroup>> response;
            // Starts empty and stays empty when the response is invalid, so a failed load shows
            // the no-discounts view, just as an account with no discounts does.
            ArrayList<Object> formatted =  new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(!isPTRRefresh) {
                    setLoading(true);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                DataplicityServiceImpl svc = DataplicityServiceImpl.getInstance(MyDiscountsActivity.this);
                response = svc.getAllDiscountGroups();

                //handling discount categories
                if(response.isValid()){
                    ArrayList<DiscountGroup> discountGroups = response.getExpectedResponse();
                    DiscountCategory discountCategory = new DiscountCategory();
                    discountCategory.setSourceDiscounts(discountGroups);
                    formatted = discountCategory.reformatPlainWithTitles();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Only one of the two refresh views is visible; for example, an empty list shows
                // the no-discounts view and hides the list.
                noDiscountsRefreshView.setVisibility(formatted.isEmpty() ? View.VISIBLE : View.GONE);
                discountRecyclerRefreshView.setVisibility(formatted.isEmpty() ? View.GONE : View.VISIBLE);

                adapter.setData(formatted);

                if (isPTRRefresh) {
                    // Both spinners are stopped because the swipe may have come from either view.
                    discountRecyclerRefreshView.setRefreshing(false);
                    noDiscountsRefreshView.setRefreshing(false);
                } else {
                    setLoading(false);
                }
            }
        };
        task.execute();
    }
}
