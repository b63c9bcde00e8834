/*
 * Validates a JSON object against a list of rules built through chained calls. Each rule carries a
 * key path. All keys but the last one select nested objects, and the rule tests the value under
 * the last key. check applies the rules in the order they were added and stops at the first one
 * that cannot be resolved or fails, logging which path and rule type failed. An empty rule list
 * always passes.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.support.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 简单的 json 校验
 */
public class JsonChecker {
    private final List<JsonRule> rules = new ArrayList<>();

    /**
     * With the path ["a","b","c"], this walks src.a, then .b, and returns that object; the rule
     * then reads "c" from it. A one-key path returns src itself. A null or empty path returns
     * null, and so does any missing intermediate object.
     */
    private JSONObject getNestedObject(JSONObject src, String... keys) {
        if (keys == null || keys.length <= 0) {
            return null;
        } else if (keys.length == 1) {
            return src;
        }

        JSONObject nested = src;
        for (int i = 0; i < keys.length - 1; i++) {
            if (nested == null) {
                return null;
            }

            nested = nested.optJSONObject(keys[i]);
        }

        return nested;
    }

    public JsonChecker exists(String... path) {
        rules.add(new ExistsRule(path));

        return this;
    }

    public JsonChecker instanceOf(Class<?> type, String... path) {
        rules.add(new InstanceRule(type, path));

        return this;
    }

    public JsonChecker notEmpty(String... path) {
        rules.add(new NotEmptyRule(path));

        return this;
    }

    public JsonChecker equalsTo(Object expected, String... path) {
        rules.add(new EqualsRule(expected, path));

        return this;
    }

    /**
     * A null src fails any rule, because the walk returns null for it. A rule with an empty path
     * also fails here, before test is reached.
     */
    public boolean check(JSONObject src) {
        if (rules.size() <= 0) {
            return true;
        }

        for (JsonRule rule : rules) {
            boolean passed;
            JSONObject owner;
            if ((owner = getNestedObject(src, rule.keys)) == null) {
                Logger.forceErrorFormat("Retrieve '%s' on src failed", Arrays.toString(rule.keys));
                return false;
            }

            passed = rule.test(owner);

            if (!passed) {
                Logger.forceErrorFormat("Check '%s' not passed, expect %s",
                        Arrays.toString(rule.keys), rule.getClass().getSimpleName());
                return false;
            }
        }

        return true;
    }

    private abstract static class JsonRule {
        final String[] keys;

        JsonRule(String[] keys) {
            this.keys = keys;
        }

        abstract boolean test(JSONObject owner);

        /**
         * Assumes a non-empty key array; check guarantees this by rejecting empty paths first.
         */
        String getLastKey() {
            return keys[keys.length - 1];
        }
    }

    private static class ExistsRule extends JsonRule {
        ExistsRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean test(JSONObject owner) {
            // opt returns null only for an absent key, so a key explicitly set to JSON null still
            // counts as existing.
            return owner.opt(getLastKey()) != null;
        }
    }

    private static class InstanceRule extends JsonRule {
        private final Class<?> type;

        InstanceRule(Class<?> type, String[] keys) {
            super(keys);
            this.type = type;
        }

        @Override
        public boolean test(JSONObject owner) {
            Object value = owner.opt(getLastKey());
            // An absent key gives null, which isInstance rejects for any type.
            return type.isInstance(value);
        }
    }

    private static class NotEmptyRule extends JsonRule {
        NotEmptyRule(String[] keys) {
            super(keys);
        }

        @Override
        public boolean test(JSONObject owner) {
            Object value = owner.opt(getLastKey());

            if (value == null) {
                return false;
            }

            // Only strings and arrays are checked for emptiness; any other non-null value,
            // including an empty JSONObject, passes.
            if (value instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(value));
            } else if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }

            return true;
        }
    }

    private static class EqualsRule extends JsonRule {
        final Object expected;

        EqualsRule(Object expected, String[] keys) {
            super(keys);
            this.expected = expected;
        }

        @Override
        boolean test(JSONObject owner) {
            Object value = owner.opt(getLastKey());

            // String values are compared with the text of expected, so equalsTo(200, "code")
            // matches both "200" and the Integer 200. A Long 200 would fail, because
            // Integer.equals rejects a Long.
            if (value instanceof String) {
                return value.equals(String.valueOf(expected));
            }

            return (expected == null && value == null) || (expected != null && expected.equals(value));
        }
    }
}
