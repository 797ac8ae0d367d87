/*
 * Decides whether a presented certificate chain leads to one of a fixed set of trusted
 * certificates, and returns the completed chain with the trusted certificate last. Both
 * constructors index the anchors' public keys by subject name, so an anchor matches either by
 * equality or by the same subject and key. buildChain walks the chain in order. A trusted
 * certificate inside the chain cuts it, and the prefix is checked with the PKIX validator. An
 * ordered chain whose last issuer names an anchor is validated whole; otherwise the chain is
 * rejected or handed to the PKIX path builder, depending on verifyKeys. Each call works on a clone
 * of the shared parameters.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;

public final class TrustChainBuilder extends CertPathBuilderBase {

	// whether revocation checking is enabled for the revocation-checking types
	private final static boolean revocationEnabled;

	/**
	 * Shared base parameters holding the anchors; changes made for a single call go onto a clone,
	 * never onto this object.
	 */
	private final PKIXBuilderParameters parameters;

	/**
	 * Length of the last chain handed to validateChain, without the anchor. It stays -1 until then
	 * and is set before validation runs, so it also changes when validation fails; buildPath never
	 * sets it.
	 */
	private int lastPathLength = -1;

	private final Set<X509Certificate> trustedCertificates;

	/**
	 * Maps each anchor subject name to every anchor key under that name, so a certificate carrying
	 * a trusted subject and key counts as trusted even when it is a different certificate.
	 */
	private final Map<X500Principal, List<PublicKey>> keysBySubject;
	private final CertificateFactory certificateFactory;
	/**
	 * True only when the type equals one particular constant. Then an anchor found by issuer name
	 * must also have signed the last certificate, and chains that reach no anchor are rejected
	 * instead of being built.
	 */
	private final boolean verifyKeys;
	private static final boolean strict = true;

	TrustChainBuilder(String type, Collection<X509Certificate> trustAnchors) {
		super(strings[2], type);
		// A Set argument is kept as is rather than copied, so getTrustedCertificates returns the
		// caller's own set.
		if (trustAnchors instanceof Set) {
			this.trustedCertificates = (Set<X509Certificate>) trustAnchors;
		} else {
			this.trustedCertificates = new HashSet<X509Certificate>(trustAnchors);
		}
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		for (X509Certificate x509Certificate : trustAnchors) {
			anchors.add(new TrustAnchor(x509Certificate, null));
		}
		try {
			this.parameters = new PKIXBuilderParameters(anchors, null);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new RuntimeException(strings[14] + ex.toString(), ex);
		}
		// Needs parameters assigned first, since it sets the revocation flag on them.
		configureRevocation(type);
		this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
		// Several anchors may share a subject and their keys collect in one list; two anchors with
		// the same name and keys K1 and K2 give the list [K1, K2].
		for (X509Certificate anchor : trustAnchors) {
			X500Principal subject = anchor.getSubjectX500Principal();
			List<PublicKey> keys;
			if (this.keysBySubject.containsKey(subject)) {
				keys = this.keysBySubject.get(subject);
			} else {
				keys = new ArrayList<PublicKey>();
				this.keysBySubject.put(subject, keys);
			}
			keys.add(anchor.getPublicKey());
		}
		try {
			this.certificateFactory = CertificateFactory.getInstance(strings[9], strings[8]);
		} catch (CertificateException ex) {
			throw new RuntimeException(strings[11], ex);
		} catch (NoSuchProviderException ex) {
			throw new RuntimeException(strings[7], ex);
		}
		this.verifyKeys = type.equals(strings[10]);
	}

	/**
	 * Uses the given parameters unchanged, revocation setting included, and keeps only anchors
	 * that carry a certificate; key-only anchors still count for PKIX validation but not for the
	 * quick matches in buildChain.
	 */
	TrustChainBuilder(String type, PKIXBuilderParameters parameters) {
		super(strings[2], type);

		this.trustedCertificates = new HashSet<X509Certificate>();
		for (TrustAnchor trustAnchor : parameters.getTrustAnchors()) {
			X509Certificate cert = trustAnchor.getTrustedCert();
			if (cert != null) {
				this.trustedCertificates.add(cert);
			}
		}
		this.parameters = parameters;

		this.keysBySubject = new HashMap<X500Principal, List<PublicKey>>();
		for (X509Certificate trustAnchor : this.trustedCertificates) {
			X500Principal subject = trustAnchor.getSubjectX500Principal();
			List<PublicKey> keys;
			if (this.keysBySubject.containsKey(subject)) {
				keys = this.keysBySubject.get(subject);
			} else {
				keys = new ArrayList<PublicKey>();
				this.keysBySubject.put(subject, keys);
			}
			keys.add(trustAnchor.getPublicKey());
		}
		try {
			this.certificateFactory = CertificateFactory.getInstance(strings[9], strings[8]);
		} catch (CertificateException ex) {
			throw new RuntimeException(strings[11], ex);
		} catch (NoSuchProviderException ex) {
			throw new RuntimeException(strings[7], ex);
		}
		this.verifyKeys = type.equals(strings[10]);
	}

	@Override
	public Collection<X509Certificate> getTrustedCertificates() {
		return this.trustedCertificates;
	}

	public int getLastPathLength() {
		return lastPathLength;
	}

	private void configureRevocation(String type) {
		if (type == strings[13] || type == strings[12]) {
			this.parameters.setRevocationEnabled(revocationEnabled);
		} else {
			this.parameters.setRevocationEnabled(false);
		}
	}

	public PKIXBuilderParameters getParameters() {
		return parameters;
	}

	@Override
	X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts, AlgorithmConstraints constraints, Object parameter) throws CertificateException {
		if ((chain == null) || (chain.length == 0)) {
			throw new CertificateException(strings[4]);
		}
		// Cloned so the checker, anchors, date and cert store added per call do not pile up on the
		// shared parameters.
		PKIXBuilderParameters buildParameters = (PKIXBuilderParameters) this.parameters.clone();
		if (constraints != null) {
			buildParameters.addCertPathChecker(new AlgorithmChecker(constraints));
		}
		X500Principal lastIssuer = null;
		for (int i = 0; i < chain.length; i++) {
			X509Certificate x509Certificate = chain[i];
			X500Principal subject = x509Certificate.getSubjectX500Principal();
			// A subject that differs from the previous certificate's issuer means the chain is not
			// ordered leaf to root, so the path builder sorts it out from the whole set.
			if ((i != 0) && (!subject.equals(lastIssuer))) {
				return buildPath(chain, otherCerts, buildParameters);
			}
			if (this.trustedCertificates.contains(x509Certificate) || (this.keysBySubject.containsKey(subject) && this.keysBySubject.get(subject).contains(x509Certificate.getPublicKey()))) {
				// The leaf itself is trusted, so it is returned alone without validation.
				if (i == 0) {
					return new X509Certificate[] { chain[0] };
				} else {
					// With chain [leaf, intermediate, root] and root trusted, i is 2 and the copy
					// holds leaf and intermediate. toChain then appends the anchor's certificate,
					// giving three entries again.
					X509Certificate[] result = new X509Certificate[i];
					System.arraycopy(chain, 0, result, 0, i);
					return validateChain(result, buildParameters);
				}
			}
			lastIssuer = x509Certificate.getIssuerX500Principal();
		}
		X509Certificate lastCert = chain[chain.length - 1];
		X500Principal expectedCAAnchor = lastCert.getIssuerX500Principal();
		// No certificate in the chain was trusted, so check whether the last one was issued by an
		// anchor. With verifyKeys false the name match alone suffices, and PKIX validation checks
		// the signature.
		if (this.keysBySubject.containsKey(expectedCAAnchor)) {
			List<PublicKey> possibleKeys = this.keysBySubject.get(expectedCAAnchor);
			if (verifyWithKeys(possibleKeys, lastCert)) {
				return validateChain(chain, buildParameters);
			}
		}
		if (this.verifyKeys) {
			// Dropping the last certificate and trusting it for this call makes any expiry,
			// constraint or signature fault in the rest of the chain throw from validateChain
			// before the generic not-trusted error.
			if (chain.length > 1) {
				X509Certificate[] pathWithoutAnchor = new X509Certificate[chain.length - 1];
				System.arraycopy(chain, 0, pathWithoutAnchor, 0, pathWithoutAnchor.length);
				try {
					buildParameters.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
				} catch (InvalidAlgorithmParameterException ex) {
					throw new CertificateException(ex);
				}
				// validate the rest of the chain against its last certificate to report its own errors first
				validateChain(pathWithoutAnchor, buildParameters);
			}
			throw new CertValidationException(CertValidationException.NOT_TRUSTED);
		} else {
			return buildPath(chain, otherCerts, buildParameters);
		}
	}

	/**
	 * Returns true on the first key that verifies the signature and false if none does, including
	 * for an empty list; without verifyKeys it accepts without checking.
	 */
	private boolean verifyWithKeys(List<PublicKey> possibleKeys, X509Certificate lastCert) {
		if (this.verifyKeys) {
			for (PublicKey key : possibleKeys) {
				try {
					lastCert.verify(key);
					return true;
				} catch (Exception ex) {
					// try the next key
				}
			}
			return false;
		} else {
			return true;
		}
	}

	private static X509Certificate[] toChain(CertPath certPath, TrustAnchor anchor) throws CertificateException {
		@SuppressWarnings("unchecked")
		List<Certificate> certs = (List<Certificate>) certPath.getCertificates();
		// A PKIX cert path never holds the trust anchor, so one extra slot is left for the
		// anchor's certificate; an anchor made from a key alone cannot fill it and is rejected.
		X509Certificate[] result = new X509Certificate[certs.size() + 1];
		certs.toArray(result);
		X509Certificate cert = anchor.getTrustedCert();
		if (cert == null) {
			throw new CertValidationException(strings[5]);
		}
		result[result.length - 1] = cert;
		return result;
	}

	/**
	 * A null date leaves the parameters' own date, which for PKIX means the current time unless a
	 * date was set earlier.
	 */
	private void applyDate(PKIXBuilderParameters buildParameters) {
		Date date = this.date;
		if (date != null) {
			buildParameters.setDate(date);
		}
	}

	private X509Certificate[] validateChain(X509Certificate[] chain, PKIXBuilderParameters buildParameters) throws CertificateException {
		try {
			applyDate(buildParameters);
			CertPathValidator validator = CertPathValidator.getInstance(strings[2], strings[3]);
			CertPath certPath = this.certificateFactory.generateCertPath(Arrays.asList(chain));
			this.lastPathLength = chain.length;
			PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, buildParameters);
			return toChain(certPath, result.getTrustAnchor());
		} catch (GeneralSecurityException ex) {
			throw new CertValidationException(strings[6] + ex.toString(), ex);
		}
	}

	private X509Certificate[] buildPath(X509Certificate[] target, Collection<X509Certificate> otherCerts, PKIXBuilderParameters buildParameters) throws CertificateException {
		try {
			applyDate(buildParameters);
			// we specify the main certificate for path building
			{
				// Pins the first presented certificate as the end of the path, so the builder
				// cannot pick another certificate from the store as the target.
				X509CertSelector targetConstraints = new X509CertSelector();
				targetConstraints.setCertificate(target[0]);
				buildParameters.setTargetCertConstraints(targetConstraints);
			}
			{
				// make sure intermediate certificates are available for
				// validation
				Collection<X509Certificate> allCerts = new ArrayList<X509Certificate>();
				// The store holds every presented certificate plus the extra ones, in any order;
				// the builder chooses its own issuers among them and the anchors.
				allCerts.addAll(Arrays.asList(target));
				if (otherCerts != null) {
					allCerts.addAll(otherCerts);
				}
				CertStore certStore = CertStore.getInstance(strings[1], new CollectionCertStoreParameters(allCerts), strings[3]);
				buildParameters.addCertStore(certStore);
			}
			CertPathBuilder builder = CertPathBuilder.getInstance(strings[2], strings[3]);
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(buildParameters);
			CertPath certPath = result.getCertPath();
			return toChain(certPath, result.getTrustAnchor());
		} catch (GeneralSecurityException ex) {
			// The failure text is prefixed and the cause kept, so callers see why building failed.
			throw new CertValidationException(strings[0] + ex.toString(), ex);
		}
	}
	static final private String[] strings = new String[16];
	static {
		// encoded string constants, decoded at class initialization
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int index = 0; index < encoded.length; index++) {
			strings[index] = decode(encoded[index]);
		}
		// Read once at class load inside a privileged block, so the flag stays fixed for the life
		// of the class and later property changes have no effect.
		revocationEnabled = AccessController.doPrivileged(new GetBooleanAction(strings[15]));
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so the five keys repeat
	 * every five characters. Since XOR undoes itself, applying the same sequence again returns the
	 * input. The result is interned.
	 */
	private static String decode(String encoded) {
		char[] charArray = encoded.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 122;
				break;
			case 2:
				key = 99;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 5;
				break;
			}
			charArray[i] = (char) (charArray[i] ^ key);
		}
		return new String(charArray).intern();
	}
}
