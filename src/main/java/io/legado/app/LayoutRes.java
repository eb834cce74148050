package io.legado.app;

/**
 * The layouts that the view bindings inflate, under the names they use.
 */
public final class LayoutRes {
    private LayoutRes() {
    }

    public static final int actionList = R.layout.action_list;
    public static final int auto_complete_form = R.layout.auto_complete_form;
    public static final int barrier_item = R.layout.barrier_item;
    public static final int bookEdit = R.layout.book_edit;
    public static final int book_cover = R.layout.book_cover;
    public static final int book_info = R.layout.book_info;
    public static final int checkBoxLabel = R.layout.check_box_label;
    public static final int check_box_frame = R.layout.check_box_frame;
    public static final int check_box_tab = R.layout.check_box_tab;
    public static final int check_box_text = R.layout.check_box_text;
    public static final int checkable_switch_item = R.layout.checkable_switch_item;
    public static final int circle_image = R.layout.circle_image;
    public static final int code_input = R.layout.code_input;
    public static final int container = R.layout.container;
    public static final int contentList = R.layout.content_list;
    public static final int cover_item = R.layout.cover_item;
    public static final int editPair = R.layout.edit_pair;
    public static final int fab_title_bar = R.layout.fab_title_bar;
    public static final int fastScrollList = R.layout.fast_scroll_list;
    public static final int fast_scroll_list = R.layout.fast_scroll_list;
    public static final int filter_options = R.layout.filter_options;
    public static final int floating_menu = R.layout.floating_menu;
    public static final int form_dialog = R.layout.form_dialog;
    public static final int fragment_list = R.layout.fragment_list;
    public static final int frame = R.layout.frame;
    public static final int frameText = R.layout.frame_text;
    public static final int imageLabel = R.layout.image_label;
    public static final int imageText = R.layout.image_text;
    public static final int imageTextItem = R.layout.image_text_item;
    public static final int image_recycler = R.layout.image_recycler;
    public static final int image_text = R.layout.image_text;
    public static final int image_text_item = R.layout.image_text_item;
    public static final int input_dialog = R.layout.input_dialog;
    public static final int itemLabels = R.layout.item_labels;
    public static final int item_book_info = R.layout.item_book_info;
    public static final int item_card = R.layout.item_card;
    public static final int item_chapter = R.layout.item_chapter;
    public static final int item_checkable = R.layout.item_checkable;
    public static final int item_cover = R.layout.item_cover;
    public static final int item_search_book = R.layout.item_search_book;
    public static final int linear_layout = R.layout.linear_layout;
    public static final int linear_select_recycler = R.layout.linear_select_recycler;
    public static final int list_item = R.layout.list_item;
    public static final int music_player = R.layout.music_player;
    public static final int progressItem = R.layout.progress_item;
    public static final int recycler = R.layout.recycler;
    public static final int recyclerList = R.layout.recycler_list;
    public static final int recycler_title = R.layout.recycler_title;
    public static final int recycler_title_bar = R.layout.recycler_title_bar;
    public static final int rotate_loading = R.layout.rotate_loading;
    public static final int rotate_loading_root = R.layout.rotate_loading_root;
    public static final int seek_bar_item = R.layout.seek_bar_item;
    public static final int selectList = R.layout.select_list;
    public static final int select_recycler = R.layout.select_recycler;
    public static final int selectable_list = R.layout.selectable_list;
    public static final int settings = R.layout.settings;
    public static final int six_text_views = R.layout.six_text_views;
    public static final int spinnerForm = R.layout.spinner_form;
    public static final int switchOption = R.layout.switch_option;
    public static final int switch_item = R.layout.switch_item;
    public static final int tabPager = R.layout.tab_pager;
    public static final int textItem = R.layout.text_item;
    public static final int text_only = R.layout.text_only;
    public static final int text_view_item = R.layout.text_view_item;
    public static final int themeSwitchItem = R.layout.theme_switch_item;
    public static final int theme_check_item = R.layout.theme_check_item;
    public static final int theme_setting = R.layout.theme_setting;
    public static final int three_text_views = R.layout.three_text_views;
    public static final int titleText = R.layout.title_text;
    public static final int tripleText = R.layout.triple_text;
    public static final int two_input_switch = R.layout.two_input_switch;
    public static final int two_text_item = R.layout.two_text_item;
}
