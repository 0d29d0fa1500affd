package tokens;

/** Accessor of the IB Key soft token kept on the device. */
public abstract class SoftKeyTokenAccessor extends KeyTokenAccessor {
    public SoftKeyTokenAccessor(AccessorFactory factory, String name) {
        super(factory, name);
    }
}
