/*
 * Checks BeanUtils' reflective calls against a small public bean with an Object-typed value
 * property.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BeanUtilsTest {

    public static class Bean {
        private Object value;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

    @Test
    void setsAPropertyThroughASuperclassArgumentAndReadsItBack() {
        Bean bean = new Bean();
        // The argument is a String while setValue takes Object, so the method lookup must accept a
        // parameter type that is a superclass of the argument's class.
        BeanUtils.invokeWithArgument("setValue", bean, "text");
        assertEquals("text", BeanUtils.getPropertyValue(bean, "value"));
    }

    @Test
    void invokeWithTypeIgnoresAMissingMethod() {
        // Bean has no such method, and the call returns null instead of throwing.
        assertNull(BeanUtils.invokeWithType("setNothing", new Bean(), "x", String.class));
    }
}
