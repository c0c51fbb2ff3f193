/*
 * Lists the trusted certificate chains held by the key store manager and lets the user inspect or
 * delete one. setupList reads the chains, shows one name per chain, and on a tap builds a text
 * description for CertificateDetailDialog. The dialog's delete callback leads to a confirm dialog,
 * then a result dialog, and its OK button rebuilds the list. Chain list, list rows and the tapped
 * chain are shared through fields, so rows and chains must keep the same order.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.CertificateDetailDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.api.KeyStoreManager;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.CertificateX500PrincipalHelper;
import com.ixtero.rhapsody.rhapsodymonitoring.model.api.DataService;
import com.ixtero.rhapsody.rhapsodymonitoring.model.spi.DataServiceImpl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CertificateListActivity extends FragmentActivity implements CertificateDetailDialog.CertificateDetailDialogListener {

	private KeyStoreManager keyStoreManager;
	/**
	 * Same order as the names in the adapter, so a row position indexes straight into this list.
	 */
	private List<X509Certificate[]> certificateList;
	/**
	 * The chain last tapped; the delete confirm acts on this one.
	 */
	private X509Certificate[] selectedCertificate;
	/**
	 * Made on first tap and reused; each tap gives it new arguments before showing it.
	 */
	private CertificateDetailDialog certificateDetailDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certificates_list);

		DataService dataService = DataServiceImpl.getInstance();
		keyStoreManager = dataService.getRequestService().getKeyStoreManager();

		setupList();

	}

	/**
	 * Show delete confirmation dialog.
	 * 
	 * @param dialog
	 *            The fragment dialog that is dismissed first.
	 */
	@Override
	public void certificateDetailDialogOnDeleteClick(DialogFragment dialog) {

		// The detail dialog is dismissed before the confirm dialog opens, so the two are never
		// shown together.
		dialog.dismiss();

		// Now show delete dialog
		showDeleteConfirmationDialog();

	}

	/**
	 * Ask the user to confirm deleting the selected certificate.
	 * 
	 */
	private void showDeleteConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.certificate_detail_delete_title))
				.setMessage(getString(R.string.certificate_detail_delete_message))
				.setPositiveButton(getString(R.string.common_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Delete the certificate.
						boolean status = keyStoreManager.deleteTrustedCertificate(selectedCertificate);
						// Passes the key store's true or false result on to the result dialog.
						deleteCertificateStatus(status);

					}
				}).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Create the dialog and show
		builder.show();

	}

	/**
	 * Display whether the certificate was successfully deleted or not.
	 * 
	 */
	private void deleteCertificateStatus(boolean status) {
		String s = null;

		if (status) {
			s = getString(R.string.certificate_detail_delete_success_message);
		} else {
			s = getString(R.string.certificate_detail_delete_failed_message);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.certificate_detail_delete_title)).setMessage(s)
				.setNeutralButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						// Reloads from the key store after any delete attempt, so a removed chain
						// drops from the list and row positions stay aligned.
						setupList();
					}
				});

		// Create the dialog and show
		builder.show();
	}

	/**
	 * Runs at creation and after each delete attempt, each time replacing the list contents, the
	 * empty view and the item click handler.
	 */
	private void setupList() {

		certificateList = keyStoreManager.getTrustedCertificates();

		ListView listview = (ListView) findViewById(R.id.certificates_list);
		listview.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_menu, getCertificateNames()));

		View emtpy = findViewById(R.id.certificatelist_empty);
		// The empty view shows when the key store returns no chains.
		listview.setEmptyView(emtpy);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				selectedCertificate = certificateList.get(position);

				if (certificateDetailDialog == null) {
					certificateDetailDialog = new CertificateDetailDialog();
				}

				// Bundle the certificate information.
				Bundle args = new Bundle();
				args.putSerializable(CertificateDetailDialog.CERTIFICATE_DETAIL_MESSAGE, detailForSelectedCertificate(selectedCertificate));
				certificateDetailDialog.setArguments(args);

				// Then display...
				certificateDetailDialog.show(getSupportFragmentManager(), "certifiateDetail");

			}
		});

	}

	/**
	 * Appends one formatted block per certificate in chain order; for a two-certificate chain the
	 * result is the first block followed by the second. Each absent subject or issuer CN, O or OU
	 * is shown as the missing-part text.
	 */
	private String detailForSelectedCertificate(X509Certificate[] certificates) {

		String certificateDetail;
		StringBuilder sb = new StringBuilder();

		for (X509Certificate certificate : certificates) {

			// Pull out the subject and issuer principals
			CertificateX500PrincipalHelper subjectPrincipal = new CertificateX500PrincipalHelper(certificate.getSubjectX500Principal());
			CertificateX500PrincipalHelper issuerPrincipal = new CertificateX500PrincipalHelper(certificate.getIssuerX500Principal());

			// Arguments fill the certificate_detail format string in this order: subject CN, O,
			// OU, serial, issuer CN, O, OU, start date, end date and SHA-1 thumbprint, so changing
			// either one means changing the other.
			certificateDetail = String.format(getString(R.string.certificate_detail),
					(subjectPrincipal.getCN() != null) ? subjectPrincipal.getCN() : getString(R.string.certificate_detail_missing),
					(subjectPrincipal.getO() != null) ? subjectPrincipal.getO() : getString(R.string.certificate_detail_missing),
					(subjectPrincipal.getOU() != null) ? subjectPrincipal.getOU() : getString(R.string.certificate_detail_missing),
					CertificateHelper.getSerialNumber(certificate),
					(issuerPrincipal.getCN() != null) ? issuerPrincipal.getCN() : getString(R.string.certificate_detail_missing),
					(issuerPrincipal.getO() != null) ? issuerPrincipal.getO() : getString(R.string.certificate_detail_missing),
					(issuerPrincipal.getOU() != null) ? issuerPrincipal.getOU() : getString(R.string.certificate_detail_missing),
					CertificateHelper.formattedDate(certificate.getNotBefore(), this),
					CertificateHelper.formattedDate(certificate.getNotAfter(), this),
					CertificateHelper.getSHA1ThumbPrint(certificate));

			sb.append(certificateDetail);

		}

		return sb.toString();
	}

	private ArrayList<String> getCertificateNames() {

		ArrayList<String> list = new ArrayList<String>();

		for (X509Certificate[] certificateChain : certificateList) {

			// Each chain is named by the subject CN of its first certificate, so every chain must
			// hold at least one certificate. A subject without a CN shows the missing-part text.
			CertificateX500PrincipalHelper subjectPrincipal = new CertificateX500PrincipalHelper(certificateChain[0].getSubjectX500Principal());
			String certficateName = (subjectPrincipal.getCN() != null) ? subjectPrincipal.getCN() : getString(R.string.certificate_detail_missing);

			list.add(certficateName);
		}

		return list;

	}

}
