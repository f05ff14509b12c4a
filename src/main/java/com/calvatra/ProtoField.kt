/*
 * Holds one decoded field: its number, wire type, raw bytes or varint value.
 */
package com.calvatra

data class ProtoField(
  val number: Int,
  val wireType: Int,
  val bytes: ByteArray,
  val longValue: Long = 0,
)
