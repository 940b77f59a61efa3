/*
 * Runs on the thread that created it and turns DownloadManager's messages into UI changes on
 * CopyScreenText. Progress percent and an unzipping note go to the progress dialog. Success or
 * error closes the dialog with an alert. The language list the server offered fills the
 * download-language preference.
 */
package com.zenderel.android.copyscreentext;

import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentextfull.R;
import com.itwizard.mezzofanti.OCR;

public class CopyScreenTextHandler extends Handler {
	private final CopyScreenText mCopyScreenText;
	
	public CopyScreenTextHandler( CopyScreenText copyScreenText ) {
		this.mCopyScreenText = copyScreenText;
	}
	
	@Override
	public void handleMessage( Message msg ) {
		switch( msg.what ) {
		case DownloadManager.DOWNLOAD_PROGRESS:
			mCopyScreenText.getProgressDialog().setProgress( msg.arg1 );
			break;
		case DownloadManager.DOWNLOAD_UNZIPPING:
			mCopyScreenText.getProgressDialog().setMessage( mCopyScreenText.getString( R.string.unzipping ) );
			break;
		case DownloadManager.DOWNLOAD_SUCCESS:
			mCopyScreenText.getProgressDialog().dismiss();
			// After an install the OCR settings are reloaded from the shared preferences first,
			// and the valid-languages submenu is rebuilt after them.
			OCR.mConfig.GetSettings( mCopyScreenText.getPreferenceManager().getSharedPreferences() );
			mCopyScreenText.createValidLangsSubMenu();
			showAlert( R.string.download_status, R.string.language_download_success );
			break;
		case DownloadManager.DOWNLOAD_ERROR:
			mCopyScreenText.getProgressDialog().dismiss();
			showAlert( R.string.download_status, R.string.language_download_error );
			break;
		case 5: // no list of languages
			showAlert( R.string.download_new_languages, R.string.language_server_problem );
			break;
		case 6: // the list of languages
			ListPreference downloadLanguagePreference = mCopyScreenText.getDownloadLanguagePreferece();
			// Both arrays come from the message's bundle, and ListPreference pairs entries with
			// values by index.
			downloadLanguagePreference.setEntries( msg.getData().getStringArray( "language_entries" ) );
			downloadLanguagePreference.setEntryValues( msg.getData().getStringArray( "language_values" ) );
			break;
		}
	}
	
	private void showAlert( int title, int message ) {
		mCopyScreenText.showAlert( mCopyScreenText.getString( title ), mCopyScreenText.getString( message ) );
	}
}
