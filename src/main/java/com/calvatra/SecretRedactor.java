/*
 * Masks sensitive values in free text such as log lines: e-mail local parts are cut to their first
 * character, then each pattern in turn rewrites a key and its value as key=[REDACTED]. Null input
 * yields an empty string.
 */
package com.calvatra;

import java.util.regex.Pattern;

final class SecretRedactor {
  private static final Pattern[] PATTERNS = {
    Pattern.compile("(password|hash|session[_-]?token|totp|request[_-]?id)\\s*[:=]\\s*[^,\\s]+", Pattern.CASE_INSENSITIVE),
    Pattern.compile("(authorization|credential|activation[_-]?code|license[_-]?code)\\s*[:=]\\s*[^,\\s]+", Pattern.CASE_INSENSITIVE),
    Pattern.compile("(user[_-]?hex[_-]?id|device[_-]?id|space[_-]?id|button[_-]?id)\\s*[:=]\\s*[^,\\s]+", Pattern.CASE_INSENSITIVE),
    Pattern.compile("(lat|latitude|lon|lng|longitude)\\s*[:=]\\s*-?\\d+(\\.\\d+)?", Pattern.CASE_INSENSITIVE)
  };

  private SecretRedactor() {
  }

  static String redact(String input) {
    if (input == null) {
      return "";
    }
    // Masks e-mail addresses, keeping only the first character of the local part.
    String output = input.replaceAll("(?i)([A-Z0-9._%+-])([A-Z0-9._%+-]*)(@[A-Z0-9.-]+\\.[A-Z]{2,})", "$1***$3");
    for (Pattern pattern : PATTERNS) {
      // $1 keeps the key as written, so "Password: abc" becomes "Password=[REDACTED]".
      output = pattern.matcher(output).replaceAll("$1=[REDACTED]");
    }
    return output;
  }
}
