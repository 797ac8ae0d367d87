/*
 * Declares no methods, so it only marks the types that implement it.
 */
package com.ibm.jsse2;

interface RecordWriter {
}
