// Stand-in for the mail server web-service client's body formats.
package com.independentsoft.exchange;

public enum BodyType {
    HTML
}
