// Stand-in for the mail server web-service client's response shapes.
package com.independentsoft.exchange;

public enum ShapeType {
    ID
}
