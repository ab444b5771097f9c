package app.ui;

public final class CharacteristicSet {
    public final int code;
    public final Characteristic[] characteristics;

    @Deprecated
    public CharacteristicSet(int code, Characteristic[] chars) {
        this.code = code;
        this.characteristics = chars;
    }
}
