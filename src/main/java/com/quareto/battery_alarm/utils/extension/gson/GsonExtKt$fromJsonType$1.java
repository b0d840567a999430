/*
 * A TypeToken subclass whose Object type argument Gson reads reflectively.
 */
package com.quareto.battery_alarm.utils.extension.gson;

import com.google.gson.reflect.TypeToken;

public final class GsonExtKt$fromJsonType$1 extends TypeToken<Object> {
}
