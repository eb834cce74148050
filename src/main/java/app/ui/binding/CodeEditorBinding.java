/*
 * Collects typed references to the views of an editor screen rooted in a FrameLayout: a toolbar,
 * seven CodeView instances, a themed text field and a LinearLayout container. No inflate helper is
 * declared, so the caller inflates the layout itself and passes the resulting root to bind. bind
 * resolves each child by id in a set order and fails fast with a NullPointerException naming the
 * first id it cannot find. getRoot hands back the FrameLayout that bind cast from the given view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.legado.app.lib.theme.view.ThemeEditText;
import io.legado.app.ui.widget.code.CodeView;

public final class CodeEditorBinding implements ViewBinding {
    private final FrameLayout rootLayout;
    public final Toolbar toolbar;
    /**
     * The seven CodeView fields come from ids code_view_one through code_view_seven; codeView7 is
     * looked up after editText, so it sits after editText in both the field list and the
     * constructor arguments.
     */
    public final CodeView codeView1;
    public final CodeView codeView2;
    public final CodeView codeView3;
    public final CodeView codeView4;
    public final CodeView codeView5;
    public final CodeView codeView6;
    public final ThemeEditText editText;
    public final CodeView codeView7;
    public final LinearLayout contentLayout;

    private CodeEditorBinding(FrameLayout rootLayout, Toolbar toolbar, CodeView codeView1, CodeView codeView2, CodeView codeView3, CodeView codeView4, CodeView codeView5, CodeView codeView6,
            ThemeEditText editText, CodeView codeView7, LinearLayout contentLayout) {
        this.rootLayout = rootLayout;
        this.toolbar = toolbar;
        this.codeView1 = codeView1;
        this.codeView2 = codeView2;
        this.codeView3 = codeView3;
        this.codeView4 = codeView4;
        this.codeView5 = codeView5;
        this.codeView6 = codeView6;
        this.editText = editText;
        this.codeView7 = codeView7;
        this.contentLayout = contentLayout;
    }

    /**
     * Views are checked in declaration order, and id is reassigned before every lookup so the
     * message built after the nested checks names the view that failed. If code_view_four is
     * missing, for instance, the error cites code_view_four and codeView5 onward are never
     * searched. findChildViewById returns null rather than throwing when no match exists, which is
     * what drives each if.
     */
    public static CodeEditorBinding bind(View view) {
        int id = io.legado.app.R.id.toolbar;
        Toolbar toolbar = ViewBindings.findChildViewById(view, id);
        if (toolbar != null) {
            id = io.legado.app.R.id.code_view_one;
            CodeView codeView1 = ViewBindings.findChildViewById(view, id);
            if (codeView1 != null) {
                id = io.legado.app.R.id.code_view_two;
                CodeView codeView2 = ViewBindings.findChildViewById(view, id);
                if (codeView2 != null) {
                    id = io.legado.app.R.id.code_view_three;
                    CodeView codeView3 = ViewBindings.findChildViewById(view, id);
                    if (codeView3 != null) {
                        id = io.legado.app.R.id.code_view_four;
                        CodeView codeView4 = ViewBindings.findChildViewById(view, id);
                        if (codeView4 != null) {
                            id = io.legado.app.R.id.code_view_five;
                            CodeView codeView5 = ViewBindings.findChildViewById(view, id);
                            if (codeView5 != null) {
                                id = io.legado.app.R.id.code_view_six;
                                CodeView codeView6 = ViewBindings.findChildViewById(view, id);
                                if (codeView6 != null) {
                                    id = io.legado.app.R.id.text_field;
                                    ThemeEditText editText = ViewBindings.findChildViewById(view, id);
                                    if (editText != null) {
                                        id = io.legado.app.R.id.code_view_seven;
                                        CodeView codeView7 = ViewBindings.findChildViewById(view, id);
                                        if (codeView7 != null) {
                                            id = io.legado.app.R.id.container_layout;
                                            LinearLayout contentLayout = ViewBindings.findChildViewById(view, id);
                                            if (contentLayout != null) {
                                                // The root itself is cast rather than looked up, so
                                                // bind requires the passed view to be a FrameLayout;
                                                // any other type raises ClassCastException here even
                                                // when every child was found.
                                                return new CodeEditorBinding((FrameLayout) view, toolbar, codeView1, codeView2, codeView3, codeView4,
                                                        codeView5, codeView6, editText, codeView7, contentLayout);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the nested checks failed; id still holds that failing view's id
        // at this point.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public FrameLayout getRoot() {
        return rootLayout;
    }
}
