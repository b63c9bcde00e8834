/*
 * Converts between collections and JSON values in both directions. convert walks any Iterable and
 * resolves each item through JsonSerializer.resolveValue into a new ArrayList. deserialize accepts
 * only nodes of the exact array class named in its check. It builds a target instance through
 * createCollection and fills it by passing each element through JsonDeserializer.deserialize with
 * the declared element type. canDeserialize accepts every Collection subtype as a target.
 */
package cn.m4399.operate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * 把JSONArray转成List
 */
public final class CollectionConverter implements JsonConverter, ValueConverter {
    /**
     * Picks a concrete class by testing which implementation the requested type can hold, and the
     * order of the tests decides the result. A target of Collection or Set matches HashSet first,
     * so duplicates are dropped. SortedSet skips HashSet and LinkedHashSet and gets a TreeSet.
     * List falls through all three set checks to ArrayList.
     */
    private static Collection<Object> createCollection(Class<?> type, Type type2) {
        Collection<Object> ret;
        // AbstractCollection is tested by identity before the rest, because
        // AbstractCollection.isAssignableFrom(HashSet) is true and would otherwise yield a
        // HashSet.
        if (type == AbstractCollection.class) {
            ret = new ArrayList<Object>();
        } else if (type.isAssignableFrom(HashSet.class)) {
            ret = new HashSet<Object>();
        } else if (type.isAssignableFrom(LinkedHashSet.class)) {
            ret = new LinkedHashSet<Object>();
        } else if (type.isAssignableFrom(TreeSet.class)) {
            ret = new TreeSet<Object>();
        } else if (type.isAssignableFrom(ArrayList.class)) {
            ret = new ArrayList<Object>();
        } else if (type.isAssignableFrom(EnumSet.class)) {
            // The enum element class for EnumSet.noneOf is taken from the first type argument of
            // the declared type.
            if (type2 instanceof ParameterizedType) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                EnumSet enumSet = EnumSet.noneOf((Class) ((ParameterizedType) type2).getActualTypeArguments()[0]);
                ret = enumSet;
            } else {
                @SuppressWarnings({"rawtypes", "unchecked"})
                EnumSet enumSet = EnumSet.noneOf((Class) Object.class);
                ret = enumSet;
            }
        } else {
            // Any other type goes through its no-argument constructor. An interface such as Queue
            // matches none of the checks above, fails here and is reported as an
            // IllegalArgumentException carrying only the class name.
            try {
                ret = (Collection<Object>) type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(new StringBuilder("create instane error, class ")
                        .append(type.getName()).toString());
            }
        }
        return ret;
    }

    @Override
    public final Object convert(Object value) {
        // The value must be Iterable or the cast fails. The result is an ArrayList whatever the
        // input was, so a Set comes back as a List in its iteration order.
        @SuppressWarnings("unchecked")
        final Iterable<Object> collection = (Iterable<Object>) value;

        @SuppressWarnings({"unchecked", "rawtypes"})
        final List list = new ArrayList();
        for (final Object item : collection) {
            list.add(JsonSerializer.resolveValue(item));
        }
        return list;
    }

    @Override
    public final boolean canDeserialize(final Class<?> targetType) {
        // True for Collection itself and for every subtype, interfaces such as List and Set
        // included.
        return Collection.class.isAssignableFrom(targetType);
    }

    @Override
    public final Object deserialize(final Object nodeValue, final Type targetType) {
        // The class is compared with equals, so subclasses of the array class are not accepted and
        // give null. A null nodeValue throws a NullPointerException from getClass.
        if (nodeValue.getClass().equals(org.json.alipay.a.class)) {
            final Class<?> type = JsonTypeChecker.getRawClass(targetType);
            final org.json.alipay.a array = (org.json.alipay.a) nodeValue;
            @SuppressWarnings({"unchecked", "rawtypes"})
            final Collection collection = createCollection(type, targetType);
            // Only parameterized targets are filled, with each element deserialized to the first
            // type argument, e.g. String for List<String>. A raw target type throws after the
            // collection has been created.
            if (targetType instanceof ParameterizedType) {
                Type elementType = ((ParameterizedType) targetType).getActualTypeArguments()[0];
                for (int i = 0; i < array.a(); i++) {
                    @SuppressWarnings("unchecked")
                    final Object elementValue = JsonDeserializer.deserialize(array.a(i), elementType);
                    collection.add(elementValue);
                }
            } else {
                throw new IllegalArgumentException("Does not support the implement for generics.");
            }
            return collection;
        }
        return null;
    }
}
