/*
 * Encodes and decodes the protocol buffers wire format by hand. Field builders join tag and
 * payload bytes into a message, and frame and unframe wrap messages in a five-byte header. parse
 * splits a payload into ProtoField entries, which bytes and string then look up by field number.
 */
package com.calvatra

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Proto {
  fun message(vararg fields: ByteArray): ByteArray = fields.fold(ByteArray(0)) { acc, bytes -> acc + bytes }

  fun stringField(number: Int, value: String?): ByteArray {
    // Null and empty strings give zero bytes, so the field is left out of the message.
    if (value.isNullOrEmpty()) return ByteArray(0)
    val bytes = value.toByteArray(Charsets.UTF_8)
    return bytesField(number, bytes)
  }

  fun bytesField(number: Int, value: ByteArray): ByteArray = tag(number, 2) + varint(value.size.toLong()) + value
  fun intField(number: Int, value: Int): ByteArray = tag(number, 0) + varint(value.toLong())

  fun doubleField(number: Int, value: Double): ByteArray {
    // Wire type 1 carries the double as eight little-endian bytes.
    val bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array()
    return tag(number, 1) + bytes
  }

  fun messageField(number: Int, payload: ByteArray): ByteArray = bytesField(number, payload)

  /**
   * The header is a zero flag byte, then the length as four big-endian bytes (ByteBuffer's default
   * order), so a 3-byte payload gets 00 00 00 00 03.
   */
  fun frame(payload: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(0)
    out.write(ByteBuffer.allocate(4).putInt(payload.size).array())
    out.write(payload)
    return out.toByteArray()
  }

  fun unframe(body: ByteArray): List<ByteArray> {
    val result = mutableListOf<ByteArray>()
    var offset = 0
    // The flag byte is skipped, not checked. A negative length, or one running past the body, ends
    // the loop and drops the partial trailing frame.
    while (offset + 5 <= body.size) {
      val length = ByteBuffer.wrap(body, offset + 1, 4).int
      offset += 5
      if (length < 0 || offset + length > body.size) break
      result += body.copyOfRange(offset, offset + length)
      offset += length
    }
    return result
  }

  fun parse(payload: ByteArray): List<ProtoField> {
    val fields = mutableListOf<ProtoField>()
    var offset = 0
    while (offset < payload.size) {
      val tag = readVarint(payload, offset)
      offset = tag.next
      val number = (tag.value ushr 3).toInt()
      val wire = (tag.value and 0x7L).toInt()
      // Varints go into longValue with empty bytes, while the other handled wire types keep their
      // raw bytes. An unknown wire type or a truncated field returns the fields read so far.
      when (wire) {
        0 -> {
          val v = readVarint(payload, offset)
          fields += ProtoField(number, wire, ByteArray(0), v.value)
          offset = v.next
        }
        1 -> {
          if (offset + 8 > payload.size) return fields
          fields += ProtoField(number, wire, payload.copyOfRange(offset, offset + 8))
          offset += 8
        }
        2 -> {
          val len = readVarint(payload, offset)
          offset = len.next
          val end = offset + len.value.toInt()
          if (len.value < 0 || len.value > payload.size - offset) return fields
          fields += ProtoField(number, wire, payload.copyOfRange(offset, end))
          offset = end
        }
        5 -> {
          if (offset + 4 > payload.size) return fields
          fields += ProtoField(number, wire, payload.copyOfRange(offset, offset + 4))
          offset += 4
        }
        else -> return fields
      }
    }
    return fields
  }

  /**
   * Only the first length-delimited field with that number counts, and later repeats are ignored.
   */
  fun bytes(fields: List<ProtoField>, number: Int): ByteArray? = fields.firstOrNull { it.number == number && it.wireType == 2 }?.bytes

  fun string(fields: List<ProtoField>, number: Int): String? = bytes(fields, number)?.toString(Charsets.UTF_8)

  /**
   * Field 1 with wire type 2 gives (1 shl 3) or 2 = 10, the single byte 0x0A.
   */
  private fun tag(number: Int, wireType: Int): ByteArray = varint(((number shl 3) or wireType).toLong())

  /**
   * Writes seven bits per byte, low group first, with the high bit set while more follow, so 300
   * becomes 0xAC 0x02. Negative values are sign-extended and take ten bytes.
   */
  private fun varint(value: Long): ByteArray {
    var v = value
    val out = ByteArrayOutputStream()
    while ((v and -0x80L) != 0L) {
      out.write(((v and 0x7FL) or 0x80L).toInt())
      v = v ushr 7
    }
    out.write(v.toInt())
    return out.toByteArray()
  }

  private fun readVarint(bytes: ByteArray, start: Int): Varint {
    var result = 0L
    var offset = start
    var shift = 0
    // Running out of bytes or passing 64 bits returns the bits gathered so far, with next at the
    // stop point.
    while (offset < bytes.size && shift < 64) {
      val b = bytes[offset].toInt() and 0xff
      result = result or ((b and 0x7F).toLong() shl shift)
      offset += 1
      if (b and 0x80 == 0) return Varint(result, offset)
      shift += 7
    }
    return Varint(result, offset)
  }

  private data class Varint(val value: Long, val next: Int)
}
