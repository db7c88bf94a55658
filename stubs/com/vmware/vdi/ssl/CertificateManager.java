// Replaces the product's SSL library: the keeper of an identity's SSL certificates.
package com.vmware.vdi.ssl;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface CertificateManager {

	/**
	 * Makes sure the identity has an active certificate that is unexpired and of the current key
	 * size, making a new one when not.
	 *
	 * @return the thumbprints of the identity's certificates.
	 */
	List freshenCertificates(String identity) throws CertificateManagerException;

	void createPendingCertificate(String identity) throws CertificateManagerException;

	/**
	 * @return the thumbprints of the active certificate, and of the pending one unless activeOnly.
	 */
	List getCertificateThumbprints(String identity, boolean activeOnly) throws CertificateManagerException;

	void activatePendingCertificate(String identity) throws CertificateManagerException;

	void deleteCertificates(String identity) throws CertificateManagerException;

	int getKeySize();

	void setKeySize(int keySize);

	int getCertValidityPeriod();

	TimeUnit getCertificateValidityPeriodUnits();

	void setCertValidityPeriod(int period, TimeUnit units);
}
