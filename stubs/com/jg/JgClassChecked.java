// Stand-in for the source-review annotation of an outside tool: it only records who checked a class.
package com.jg;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface JgClassChecked {
    int author();

    String fComment();

    String lastDate();

    int reviewer();

    EType[] vComment();
}
