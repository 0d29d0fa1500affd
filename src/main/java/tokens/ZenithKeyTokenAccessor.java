package tokens;

/** Accessor of the Zenith key kept on the device. */
public abstract class ZenithKeyTokenAccessor extends KeyTokenAccessor {
    public ZenithKeyTokenAccessor(AccessorFactory factory, String name) {
        super(factory, name);
    }
}
