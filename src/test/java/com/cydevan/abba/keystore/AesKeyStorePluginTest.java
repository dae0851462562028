/*
 * Tests AES encryption under a KeyStore alias through the in-memory provider registered before
 * each test. It covers the round trip and sealed length, failures on tampered data or a wrong
 * alias, revocation, and refusal below API 23.
 */
package com.cydevan.abba.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import device.keystore.AndroidKeyStoreProvider;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AesKeyStorePluginTest {
  private final byte[] data = "save game".getBytes(StandardCharsets.UTF_8);

  @Before
  public void deviceHasKeyStore() {
    // Security.addProvider returns -1 and changes nothing when a provider of that name is already
    // installed, so repeating it is harmless. Keys stay in the provider's static map across tests,
    // hence each test uses its own alias.
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  @Test
  public void encryptThenDecryptGivesDataBack() throws Exception {
    byte[] sealed = AesKeyStorePlugin.encrypt("roundtrip", data);
    // For the 9 bytes of "save game" this is 12 + 9 + 16 = 37 bytes.
    assertEquals(12 + data.length + 16, sealed.length);
    assertArrayEquals(data, AesKeyStorePlugin.decrypt("roundtrip", sealed));
    // Encrypting the same data again must give different bytes.
    assertFalse(Arrays.equals(sealed, AesKeyStorePlugin.encrypt("roundtrip", data)));
  }

  @Test
  public void alteredDataOrAnotherKeyThrows() throws Exception {
    byte[] sealed = AesKeyStorePlugin.encrypt("mine", data);
    AesKeyStorePlugin.encrypt("other", data);
    assertThrows(Exception.class, () -> AesKeyStorePlugin.decrypt("other", sealed));
    // Flipping one bit of the last byte must make decrypt fail.
    sealed[sealed.length - 1] ^= 1;
    assertThrows(Exception.class, () -> AesKeyStorePlugin.decrypt("mine", sealed));
  }

  @Test
  public void revokedKeyIsGone() throws Exception {
    byte[] sealed = AesKeyStorePlugin.encrypt("revoked", data);
    assertTrue(AesKeyStorePlugin.revokeKey("revoked"));
    assertThrows(Exception.class, () -> AesKeyStorePlugin.decrypt("revoked", sealed));
  }

  @Test
  public void belowApi23KeyStoreIsUnavailable() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
    try {
      assertFalse(AesKeyStorePlugin.isKeyStoreAvailable());
      Exception refused = assertThrows(Exception.class, () -> AesKeyStorePlugin.encrypt("old device", data));
      assertEquals("Can't generate AES key on Android SDK 22", refused.getMessage());
    } finally {
      // SDK_INT is static, so it is put back even when an assertion fails; otherwise later tests
      // in the same runtime would see API 22.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }
}
