package app.ui;

// Describes a form field of a given type bound to a field in a JSON object (jsonId)
public final class FormElement {

    public int type;
    private boolean haveTranslationIds;
    public Object layoutObject;
    public Object valueObject;
    public String stringId;
    public String jsonId;
    public JsonGroupSpec group;
    public boolean isOnlyUIObject;
    public boolean maxWidth;
    public int inputType;
    public MoneyInfo money;
    public int multiplyValue;

    public FormElement(int type, String jsonId) {
        this.type = type;
        this.jsonId = jsonId;
        // Fields of type 2 carry money info
        if (this.type == 2) {
            // Only type 2 gets a MoneyInfo; for every other type money stays null.
            this.money = new MoneyInfo();
        }
    }

    public FormElement(int type, String jsonId, boolean haveTranslationIds) {

        // Chaining keeps the type 2 money setup for this constructor as well.
        this(type, jsonId);
        this.haveTranslationIds = haveTranslationIds;
    }

    public final boolean getHaveTranslationIds() {
        return this.haveTranslationIds;
    }
}
