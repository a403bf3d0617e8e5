/*
 * Turns JSON arrays and strings from the security master into message and instrument objects
 * through one Gson instance built per parser. createGSON scans two packages for interfaces
 * extending RecordInfo whose names end in "Info" and maps each one to its implementing class. It
 * then registers polymorphic factories keyed on the "$type" member, so values declared as the
 * interface or as GenericInstrument become the concrete class named there. The public methods are
 * thin wrappers over that Gson. A separate cache maps class names to loaded classes and remembers
 * failures too.
 */
package lansaren.securitymaster.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.json.adapters.BinaryArrayAdapter;
import lansaren.securitymaster.utils.json.adapters.CharSequenceAdapter;
import lansaren.timebase.api.messages.securities.Bond;
import lansaren.timebase.api.messages.securities.Currency;
import lansaren.timebase.api.messages.securities.ETF;
import lansaren.timebase.api.messages.securities.Equity;
import lansaren.timebase.api.messages.securities.ExchangeTradedSynthetic;
import lansaren.timebase.api.messages.securities.Future;
import lansaren.timebase.api.messages.securities.GenericInstrument;
import lansaren.timebase.api.messages.securities.Index;
import lansaren.timebase.api.messages.securities.Option;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.reflections.Reflections;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

public class JsonMessagesParser {
    /**
     * The field initializer runs per instance, so each new parser repeats the reflective package
     * scan in createGSON.
     */
    private final Gson gson = createGSON();
    private final ClassLoader classLoader = getClass().getClassLoader();
    private final ObjectToObjectHashMap<String, Class<?>> classes = new ObjectToObjectHashMap<>();

    private static final Log LOGGER = LogFactory.getLog(JsonMessagesParser.class);

    private static Gson createGSON() {
        GsonBuilder builder = new GsonBuilder();

        Reflections reflections = new Reflections("lansaren.securitymaster.messages", "lansaren.timebase.api.messages");
        // This one factory collects every GenericInstrument implementation found in the loop and
        // is registered once, after the loop.
        RuntimeTypeAdapterFactory<GenericInstrument> factory = RuntimeTypeAdapterFactory.of(GenericInstrument.class, "$type");

        // Only interfaces ending in "Info" are taken, because getChildClass derives the concrete
        // class by cutting those four letters off the name.
        reflections.getSubTypesOf(RecordInfo.class).stream().filter(clazz -> clazz.isInterface() && clazz.getName().endsWith("Info")
        ).forEach(clazz -> {
            register(builder, clazz);
            registerForGenericInstrument(clazz, factory);
        });


        // Gson gives later registrations priority, so this combined factory is asked about
        // GenericInstrument before the single-subtype ones added in register.
        builder.registerTypeAdapterFactory(factory);

        // CharSequence and BinaryArrayReadOnly are interfaces that Gson cannot instantiate on its
        // own, so they get dedicated deserializers.
        builder.registerTypeAdapter(CharSequence.class, new CharSequenceAdapter());
        builder.registerTypeAdapter(BinaryArrayReadOnly.class, new BinaryArrayAdapter());
        return builder.create();
    }

    private static <T> void register(GsonBuilder builder, Class<T> clazz) {
        Class<? extends T> childClass = getChildClass(clazz);

        // The label is the concrete class's fully qualified name, so JSON for an Info-typed value
        // must carry that exact name in "$type", or the factory rejects it with a
        // JsonParseException.
        builder.registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(clazz, "$type").registerSubtype(childClass,
                childClass.getName()));

        if (GenericInstrument.class.isAssignableFrom(childClass)) {
            builder.registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(GenericInstrument.class, "$type")
                    .registerSubtype(childClass.asSubclass(GenericInstrument.class), childClass.getName()));
        }
    }

    private static <T> void registerForGenericInstrument(Class<T> clazz, RuntimeTypeAdapterFactory<GenericInstrument> factory) {
        Class<? extends T> childClass = getChildClass(clazz);

        if (GenericInstrument.class.isAssignableFrom(childClass)) {
            factory.registerSubtype(childClass.asSubclass(GenericInstrument.class), childClass.getName());
        }
    }

    private static <T> Class<? extends T> getChildClass(Class<T> clazz) {
        // Drops the trailing "Info". For example, "a.b.BondInfo" gives "a.b.Bond", and if no such
        // class exists the suffix checks below map it to Bond.
        String className = clazz.getName().substring(0, clazz.getName().length() - 4);

        try {
            // asSubclass throws ClassCastException when the loaded class does not implement the
            // interface, and that exception is not caught here.
            return Class.forName(className).asSubclass(clazz);
        } catch (ClassNotFoundException exc) {
            if (className.endsWith("Currency")) {
                return Currency.class.asSubclass(clazz);
            }
            if (className.endsWith("Future")) {
                return Future.class.asSubclass(clazz);
            }
            if (className.endsWith("Option")) {
                return Option.class.asSubclass(clazz);
            }
            if (className.endsWith("Index")) {
                return Index.class.asSubclass(clazz);
            }
            if (className.endsWith("Equity")) {
                return Equity.class.asSubclass(clazz);
            }
            if (className.endsWith("ETF")) {
                return ETF.class.asSubclass(clazz);
            }
            if (className.endsWith("Bond")) {
                return Bond.class.asSubclass(clazz);
            }
            if (className.endsWith("Synthetic")) {
                return ExchangeTradedSynthetic.class.asSubclass(clazz);
            }

            // An Info interface with no matching class and no known suffix aborts building the
            // Gson, and with it the construction of the parser.
            throw new RuntimeException("No class for " + clazz.getName());
        }
    }

    @Nullable
    private Class<?> getClazzOrNull(String className) {
        // containsKey is checked first because a stored null marks a class already known to be
        // missing.
        if (classes.containsKey(className)) {
            return classes.get(className, null);
        }

        Class<?> clazz;
        try {
            clazz = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            clazz = null;

            // The null result is cached below, so this warning is logged once per name per parser.
            LOGGER.warn("Couldn't find class %s, consider updating sm-messages to new version").with(className);
        }

        return classes.putAndGetIfEmpty(className, clazz);
    }

    @Nonnull
    private <T> Class<? extends T> getClazzOrDefault(String className, Class<? extends T> defaultClass) {
        Class<?> clazz = getClazzOrNull(className);
        // This is an unchecked cast: the loaded class is never checked against T.
        return clazz != null ? (Class<? extends T>) clazz : defaultClass;
    }

    public ObjectArrayList<VendorMessage> getVendorsArray(JsonArray array) {
        return new ObjectArrayList<>(gson.fromJson(array, VendorMessage[].class));
    }

    public ObjectArrayList<GenericInstrument> getInstruments(JsonArray array) {
        // The TypeToken keeps the element type, so each element goes through the GenericInstrument
        // factory and its "$type" label.
        Type listType = new TypeToken<ObjectArrayList<GenericInstrument>>(){}.getType();
        return gson.fromJson(array, listType);
    }

    public GenericInstrument getInstrumentInstance(JsonArray array) {
        // An empty array gives null, and only the first element is read while the rest are
        // ignored.
        if (array.size() < 1) {
            return null;
        }

        JsonObject o = array.get(0).getAsJsonObject();
        return gson.fromJson(o, GenericInstrument.class);
    }

    public ObjectArrayList<CurrencyMessage> getCurrencyInfo(JsonArray array) {
        return new ObjectArrayList<>(gson.fromJson(array, CurrencyMessage[].class));
    }

    public EventMessage getEvent(String object) {
        return gson.fromJson(object, EventMessage.class);
    }
}
