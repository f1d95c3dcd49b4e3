// Stand-in for the missing OFD engine: only named as a parameter type, no member is used.
package com.dorvador.ofd.util;

public interface SimpleCryptor {
}
