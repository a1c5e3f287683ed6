/*
 * Base fragment for the app's screens: it casts its activity to MainActivity, asks the app object
 * for the device type, checks screen orientation, and derives a default tag from the class name.
 * When an update popup is issued for a document, it first opens the buy/read fragment for that
 * document, unless it is one itself. Each resume also refreshes the settings fragment.
 */
package de.brimenex.android;

import android.content.res.Configuration;

import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;

public class RHPFragment extends P4PFragment
{
    public MainActivity getMainActivity()
    {
        return (MainActivity) getActivity();
    }

    public boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isSmartphone()
    {
        return RHPApp.get().isSmartphone();
    }

    public boolean isTablet()
    {
        return RHPApp.get().isTablet();
    }

    public boolean handleBackPressed()
    {
        return false;
    }

    protected int getFragmentNameResId()
    {
        // -1 means the fragment has no name resource.
        return -1;
    }

    protected String getFragmentTag()
    {
        // The default tag is the runtime class's simple name, so each subclass gets its own tag.
        return this.getClass().getSimpleName();
    }


    @Override
    protected void issueUpdatePopupOnUpdate(PdfDocument doc, Object customData)
    {
        //show Info also
        if (!(this instanceof BuyReadFragment))
            getMainActivity().showBuyReadFragment(doc);
        super.issueUpdatePopupOnUpdate(doc, customData);
    }

    public boolean issueUpdatePopupShow(PdfDocument doc, Object customData)
    {
        return super.issueUpdatePopupShow(doc, customData);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //update settings fragment
        getMainActivity().getSettingsFragment().setup();

    }

}
