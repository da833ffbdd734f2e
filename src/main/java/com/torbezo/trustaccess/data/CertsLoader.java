/*
 * Loads certificate records from the VsgDataSource on a background thread and hands the resulting
 * list to a callback. The constructor fixes which set to load. doInBackground fills mCertInfos
 * through one or both private loaders, and onPostExecute passes that list to the callback on the
 * main thread once the work ends.
 */
package com.torbezo.trustaccess.data;

import android.os.AsyncTask;

import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.tools.CertInfo;

import java.util.ArrayList;

public class CertsLoader extends AsyncTask<Void,Void,Void>
{
    private static final String TAG = "CertsLoader";
    public enum LoadType{
        LOCAL,
        EXTERNAL,
        ALL
    }

    public interface CertLoadCallback
    {
        void certLoadFinished(ArrayList<CertInfo> certInfos);
    }

    private LoadType mType;
    private ArrayList<CertInfo> mCertInfos;
    private CertLoadCallback mCallback;


    public CertsLoader(CertLoadCallback callback, LoadType type)
    {
        this.mCallback = callback;
        this.mType = type;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        if( mType == LoadType.LOCAL )
        {
            loadLocalCertificates();
        }
        else if( mType == LoadType.EXTERNAL )
        {
            loadExternalCertificates();
        }
        else
        {
            // For ALL, the local list is held aside because loading external certificates replaces
            // mCertInfos. Inserting it at index 0 then yields local entries first, followed by
            // external ones.
            loadLocalCertificates();
            ArrayList<CertInfo> local = mCertInfos;
            loadExternalCertificates();
            mCertInfos.addAll(0, local);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
         mCallback.certLoadFinished(mCertInfos);
    }


    /**
     * Each loader opens its own data source, reads one list into mCertInfos and closes it again,
     * so no connection stays open between calls.
     */
    private void loadLocalCertificates()
    {
        VsgDataSource dataSource = new VsgDataSource(TrustAccessApp.getContext());
        dataSource.open();
        mCertInfos = dataSource.getLocalCerts();
        dataSource.close();
    }

    private void loadExternalCertificates()
    {
        VsgDataSource dataSource = new VsgDataSource(TrustAccessApp.getContext());
        dataSource.open();
        mCertInfos = dataSource.getExternalCerts();
        dataSource.close();
    }
}
