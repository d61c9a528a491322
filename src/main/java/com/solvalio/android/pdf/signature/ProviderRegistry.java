package com.solvalio.android.pdf.signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/** Installs the BouncyCastle provider ("BC") that the chain check asks for by name, once. */
public final class ProviderRegistry {
	private ProviderRegistry() {
	}

	public static synchronized void register() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}
}
