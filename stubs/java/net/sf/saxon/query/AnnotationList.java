// Stand-in for the engine class AnnotationList: only what this project calls.
package net.sf.saxon.query;

import java.util.Collections;
import java.util.List;

import net.sf.saxon.Configuration;

public class AnnotationList {

    private final List<Annotation> list;

    private AnnotationList(List<Annotation> list) {
        this.list = list;
    }

    public static AnnotationList singleton(Annotation annotation, Configuration config) {
        return new AnnotationList(Collections.singletonList(annotation));
    }
}
