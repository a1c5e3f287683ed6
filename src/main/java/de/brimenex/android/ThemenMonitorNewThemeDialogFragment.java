/*
 * Form for creating a new topic monitor from a name and search words. The confirm button checks
 * that both fields are filled, shows an inline progress view and passes the values to
 * ThemenMonitorManager. createThemeFinished then hides the progress and clears both fields. On
 * success it tracks an event and closes the form; on failure it shows an error message. The close
 * path depends on the device: on tablets the fragment dismisses itself, and on phones it goes
 * through the activity's back press. Progress changes are posted to the root view, so they reach
 * the progress view on the UI thread.
 */
package de.brimenex.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.obnomex.util.gui.ProgressDialogProvider;

import de.brimenex.android.xmlfeatures.CreateNewThemeMonitorListener;
import de.brimenex.android.xmlfeatures.ThemenMonitorManager;

import java.util.HashMap;

public class ThemenMonitorNewThemeDialogFragment extends RHPDialogFragment implements CreateNewThemeMonitorListener, ProgressDialogProvider, View.OnClickListener {

    protected EditText mNameEdit;
    protected EditText mSearchWordsEdit;
    protected View mRadarDialogBtn;
    /**
     * Shown with VISIBLE and hidden with INVISIBLE, so it keeps its place in the layout either
     * way.
     */
    protected View mProgress;
    /**
     * Set only on phones; on tablets this and dismissBtn stay null, so the comparisons in onClick
     * never match them there.
     */
    private View closeBtn;
    private View dismissBtn;

    @Override
    public void createThemeFinished(boolean result, boolean alreadyExistsPerhaps) {
        hideBlockingProgressDialog();
        // Read before the fields are cleared below; trimming here means the tracking check ignores
        // whitespace-only input.
        String searchWords = mSearchWordsEdit.getText().toString().trim();
        String subject = mNameEdit.getText().toString().trim();
        // Both fields are cleared after success and after failure, so a retry after an error
        // starts from empty fields; before the form closes, so its saved state holds them empty.
        mNameEdit.setText("");
        mSearchWordsEdit.setText("");
        if(result){
            // Tracking is skipped if either trimmed value is empty; e.g. a name of three spaces
            // passes the confirm check but sends no event.
            if((!searchWords.isEmpty()) && (!subject.isEmpty())){
                HashMap<String, String> data = new HashMap<>();
                data.put("subject_name", subject);
                data.put("search_term", searchWords);
                GA.trackEvent("themenagent_erstellen", data);
            }
            // On a phone the form sits on the back stack, as its close buttons know.
            if(RHPApp.get().isSmartphone())
                getMainActivity().onBackPressed();
            else
                dismiss();
        }else{
            // Default failure text, replaced by the already-exists text when the manager reports
            // that case.
            int txt = R.string.radarNewThemeFailedToAddMessage;
            if (alreadyExistsPerhaps){
                txt = R.string.radarNewThemeFailedToAddMessageAlreadyExists;
            }
            getMainActivity().showMsgOkDialog(0, txt, R.string.ok, null);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // On tablets the back key closes the dialog and reports the event as handled; on phones
        // the parent class decides.
        if(!RHPApp.get().isSmartphone()){
            dismiss();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void hideBlockingProgressDialog() {
        // The blocking progress of ProgressDialogProvider is this inline progress view, not a
        // separate dialog.
        setProgressMode(false);
    }

    @Override
    public void onClick(View v) {
        // Confirm uses the same path as its named handler; close and dismiss reach this method
        // only on phones.
        if(v == mRadarDialogBtn){
            onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked();
        }else if(v == closeBtn || v == dismissBtn){
            // getActivity is null once the fragment is detached, so a late click does nothing.
            if(getActivity() != null){
                getMainActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window frame around the dialog, with the Holo light dialog theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.themen_monitor_new_theme_dialog_fragment, container, false);
        mNameEdit = (EditText)mView.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginEditText);
        mSearchWordsEdit = (EditText)mView.findViewById(R.id.themenMonitorNewThemeDialogFragmentPasswordEditText);
        mRadarDialogBtn = mView.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton);
        mRadarDialogBtn.setOnClickListener(this);
        mProgress = mView.findViewById(R.id.themenMonitorNewThemeDialogFragmentProgress);

        // On tablets both buttons are registered through the parent's addDismissBtn; on phones
        // they go through onClick, which routes them to the activity's back press.
        if(!RHPApp.get().isSmartphone()){
            addDismissBtn(mView,R.id.themenMonitorNewThemeDialogFragmentCloseBtn);
            addDismissBtn(mView,R.id.themenMonitorDismissButton);
        }else{
            closeBtn =  mView.findViewById(R.id.themenMonitorNewThemeDialogFragmentCloseBtn);
            closeBtn.setOnClickListener(this);
            dismissBtn = mView.findViewById(R.id.themenMonitorDismissButton);
            dismissBtn.setOnClickListener(this);
        }

       // Gives the search words field's keyboard action a listener that holds this fragment.
       mSearchWordsEdit.setOnEditorActionListener(new ThemenMonitorEditorActionListener(this));

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the form leaves the foreground.
        getMainActivity().hideKeyboard(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        GA.trackScreenView("Themenagent : Neuer Themenagent", "Themenagent");
    }


    public void onThemenMonitorNewThemeDialogFragmentLoginConfirmButtonClicked(){
        // A null Editable leaves the value null, which the check below treats like an empty field.
        String name = null;
        if(mNameEdit.getText() != null){
            name = mNameEdit.getText().toString();
        }
        String searchWords = null;
        if(mSearchWordsEdit.getText() != null){
            searchWords = mSearchWordsEdit.getText().toString();
        }

        // A missing or empty field ends here silently, with no message and no progress; the values
        // are not trimmed, so whitespace counts as filled.
        if(name == null || name.length() <= 0 || searchWords == null || searchWords.length() <= 0){
            return;
        }

        // Shown before the request; createThemeFinished hides it again on either outcome.
        showBlockingProgressDialog();
        // The fourth argument makes this fragment receive the result.
        ThemenMonitorManager.get().createTheme(name, searchWords, null, this);
    }



    protected void setProgressMode(final boolean mode){
        // getView is null before onCreateView and after the view is destroyed, and the change is
        // then dropped.
        View v = getView();
        if(v != null){
            // Posting runs the visibility change on the UI thread, whichever thread calls this
            // method.
            v.post(new Runnable() {

                @Override
                public void run() {
                    mProgress.setVisibility(mode ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void showBlockingProgressDialog() {
        setProgressMode(true);
    }

}
