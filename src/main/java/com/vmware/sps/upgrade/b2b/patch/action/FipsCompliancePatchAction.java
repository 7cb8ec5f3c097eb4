/*
 * Clears the certificate stored under the legacy "SMS" alias, then checks the SMS self-signed
 * certificate's signature algorithm. Only when it is SHA1withRSA is that certificate removed by
 * its alias, a new one generated through CertTool, and a marker file created in the SPS log
 * directory. Any exception is wrapped in PatchException.
 */
package com.vmware.sps.upgrade.b2b.patch.action;

import com.vmware.sps.upgrade.b2b.patch.PatchVersion;
import com.vmware.sps.upgrade.b2b.patch.exception.PatchException;
import com.vmware.vim.sms.extension.CertTool;
import com.vmware.vim.sms.util.KeyStoreHelper;

import java.io.File;
import java.security.cert.X509Certificate;

public class FipsCompliancePatchAction extends AbstractPatchAction {

    /**
     * Removed at the start of every run, whatever algorithm the current self-signed certificate
     * uses.
     */
    private final String LEGACY_SMS_ALIAS_CERT_NAME = "SMS";
    private final String SHA1_WITH_RSA = "SHA1withRSA";
    private final String SPS_LOG_DIRECTORY = "/var/log/vmware/vmware-sps/";
    private final String CERT_CHANGE_MARKER = "selfSignedCertReplaced";
    private final KeyStoreHelper ksHelper = new KeyStoreHelper();
    private CertTool certTool;

    public FipsCompliancePatchAction(PatchVersion patchVersion, CertTool certTool) {
        super(patchVersion);
        this.certTool = certTool;
    }

    @Override
    public void patch() throws PatchException {
        log.info("[FipsCompliancePatchAction] FipsCompliancePatchAction Started.");
        try {
            ksHelper.removeTrustedCertFromStore(LEGACY_SMS_ALIAS_CERT_NAME);
            //Check the current SMS SelfCertificate Signing Algorithm
            X509Certificate smsSelfSignedCert = (X509Certificate) ksHelper.getSelfCertificate();
            // Case-insensitive match, so "sha1withrsa" also triggers replacement; any other
            // algorithm leaves the certificate as is.
            if (smsSelfSignedCert.getSigAlgName().equalsIgnoreCase(SHA1_WITH_RSA)) {
                log.info("[FipsCompliancePatchAction] Found SMS self signed cert signed with {}. Proceeding to delete cert. ", SHA1_WITH_RSA);
                // The old entry is removed before a new certificate is generated.
                ksHelper.removeTrustedCertFromStore(ksHelper.getSmsSelfSignedKeyAlias());
                certTool.generateSmsSelfSignedCert();

                // The path is joined by string concatenation, so the directory constant ends with
                // a separator.
                File filePointer = new File(SPS_LOG_DIRECTORY + CERT_CHANGE_MARKER);
                // createNewFile returns false when the file already exists; that case is only
                // logged as an error and the patch still succeeds.
                if (filePointer.createNewFile()) {
                    log.info("[FipsCompliancePatchAction] Marker file created");
                } else {
                    log.error("[FipsCompliancePatchAction] Failed to create marker file. Manually unregister" +
                            " the IOFilter Providers and restart SPS!");

                }


            }
            printPatchInfo();
        } catch (Exception e) {
            log.error("Exception occured while patching to {}", getPatchVersion());
            throw new PatchException(e);
        }
    }
}
