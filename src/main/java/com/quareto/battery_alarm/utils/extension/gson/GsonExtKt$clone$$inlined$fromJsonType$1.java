/*
 * A TypeToken subclass fixing Object as the type Gson reads reflectively.
 */
package com.quareto.battery_alarm.utils.extension.gson;

import com.google.gson.reflect.TypeToken;

public final class GsonExtKt$clone$$inlined$fromJsonType$1 extends TypeToken<Object> {
}
