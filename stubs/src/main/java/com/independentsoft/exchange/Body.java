// Stand-in for the mail server web-service client's message body.
package com.independentsoft.exchange;

public class Body {

    private final String text;
    private final BodyType type;

    public Body(String text, BodyType type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public BodyType getType() {
        return type;
    }
}
