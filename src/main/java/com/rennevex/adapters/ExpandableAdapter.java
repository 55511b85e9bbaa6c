/*
 * Turns a map from category names to lists of sub-category names into a two-level expandable list
 * whose groups are sorted by name, and narrows it with filterData. The constructor builds a sorted
 * master list that is never changed afterwards, plus a working copy. Every getter and view builder
 * reads only the working copy, which filterData rebuilds from the master list and then announces
 * with notifyDataSetChanged. The lowercased filter string is also kept, so that getChildView can
 * color its first match in each child label. Colors, heights and paddings come from a JSON
 * attributes object that is read once, in the constructor.
 */
package com.rennevex.adapters;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevex.sdk.R;
import com.rennevex.util.ImageFetcher;
import com.rennevex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * the expandable adapter
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {

  /**
   * the context
   */
  private final Context context;
  /**
   * Optional map from a lowercased search string to one exact sub-category name. filterData looks
   * it up with the whole lowercased filter, so keys containing upper-case letters never match.
   */
  private final ArrayMap<String, String> synonymsMap;

  /**
   * the category height
   */
  private final int categoryHeight;

  /**
   * the sub category height
   */
  private final int subCategoryHeight;
  /**
   * the padding left
   */
  private final int paddingLeft;
  /**
   * the padding right
   */
  private final int paddingRight;

  /**
   * the child padding left
   */
  private final int childPaddingLeft;

  /**
   * the background
   */
  private final String background;

  /**
   * the highlight Color
   */
  private final String highlightColor;

  /**
   * the text color
   */
  private final String textColor;

  /**
   * the image selected url
   */
  private final String imgSelectedUrl;

  /**
   * the image closed
   */
  private final String closedImageUrl;

  /**
   * the image open
   */
  private final String openedImageUrl;

  /**
   * the original categories list
   */
  private final ArrayList<Category> originalCategoriesList;

  /**
   * the categories list
   */
  private ArrayList<Category> categoriesList;
  /**
   * Lowercased text of the last filter. It is null until filterData is first called, and
   * getChildView treats null like an empty filter.
   */
  private String constraint;
  private final ViewUtils viewUtils;
  /**
   * Only View.LAYOUT_DIRECTION_RTL changes anything; any other value leaves group rows in their
   * layout's own direction.
   */
  private int direction;

  /**
   * Creates a new instance of <code>expandable adapter</code>.
   *
   * @param context the context
   * @param data the data
   * @param synonymsMap text synonyms map
   * @param attributes the attributes
   * @param imgSelectedUrl the selected image
   * @param closedImageUrl the closed image
   * @param openedImageUrl the opened image
   * @param direction the layout direction
   */
  public ExpandableAdapter(Context context, HashMap<String, List<String>> data,
      ArrayMap<String, String> synonymsMap, JSONObject attributes,
      String imgSelectedUrl, String closedImageUrl,
      String openedImageUrl, int direction) {
    this.context = context;
    this.imgSelectedUrl = imgSelectedUrl;
    this.closedImageUrl = closedImageUrl;
    this.openedImageUrl = openedImageUrl;
    this.direction = direction;
    this.synonymsMap = synonymsMap;
    // A null map gives an adapter with no groups instead of failing. The attributes object, by
    // contrast, must not be null, because it is read without a check below.
    if (data == null) {
      data = new HashMap<>();
    }
    this.originalCategoriesList = new ArrayList<>(data.size());

    for (Map.Entry<String, List<String>> item : data.entrySet()) {
      // Each Category keeps the caller's own list object, not a copy of it.
      Category category = new Category(item.getKey(), item.getValue());
      originalCategoriesList.add(category);
    }
    // Groups are ordered by String.compareTo on their names, which is case-sensitive: for example
    // "Zoo" sorts before "apple".
    Collections.sort(originalCategoriesList, new Comparator<Category>() {

      @Override public int compare(Category lhs, Category rhs) {
        return lhs.getName().compareTo(rhs.getName());
      }
    });
    // A separate list, so that filterData can clear and refill it without touching the master
    // list.
    this.categoriesList = new ArrayList<>(originalCategoriesList);

    viewUtils = new ViewUtils(context);

    // get the attributes
    this.background = attributes.optString("background");
    this.highlightColor = attributes.optString("highlight_color", "#0000FF"); // Blue
    this.textColor = attributes.optString("text_color");
    // Heights are converted from dp to pixels once, here. The paddings below are stored in dp and
    // converted each time a row is built.
    this.categoryHeight = viewUtils.dpToPx(attributes.optInt("category_height"));
    this.subCategoryHeight = viewUtils.dpToPx(attributes.optInt("subcategory_height"));
    this.paddingLeft = attributes.optInt("padding_left");
    this.paddingRight = attributes.optInt("padding_right");
    this.childPaddingLeft = attributes.optInt("child_padding_left");
  }

  @Override public String getChild(int groupPosition, int childPosition) {
    return categoriesList.get(groupPosition).getSubCategoriesList().get(childPosition);
  }

  @Override public long getChildId(int groupPosition, int childPosition) {
    return childPosition;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    final LayoutInflater mInflater = LayoutInflater.from(context);
    // convertView is not reused; every child row is inflated fresh.
    final LinearLayout lnr = (LinearLayout) mInflater
        .inflate(R.layout.expandable_listitem_sample_text, parent, false);

    // Background
    lnr.setBackgroundColor(ViewUtils.parseColor(background));

    // Divider
    final View divider = ViewUtils.viewById(lnr, R.id.divider);
    LinearLayout.LayoutParams dividerLP =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
    dividerLP.setMargins(childPaddingLeft, -1, -1, -1);
    divider.setLayoutParams(dividerLP);

    // Text
    final TextView tv = ViewUtils.viewById(lnr, R.id.text);
    tv.setTextColor(ViewUtils.parseColor(textColor));
    tv.setPadding(viewUtils.dpToPx(childPaddingLeft), -1, viewUtils.dpToPx(paddingRight), -1);
    ViewGroup.LayoutParams tvLayoutParams = tv.getLayoutParams();
    tvLayoutParams.height = subCategoryHeight;
    tv.setLayoutParams(tvLayoutParams);
    final String child = getChild(groupPosition, childPosition);
    // Only the first match is highlighted. Example: the child "Blue Cars" with constraint "car"
    // lowercases to "blue cars", indexOf gives 5 and lastIndex 8, so "Car" is drawn in
    // highlightColor. A child kept only through a synonym has no substring match and is shown
    // plain.
    if (TextUtils.isEmpty(constraint)) {
      tv.setText(child);
    } else {
      String childLowerCased = child.toLowerCase();
      if (childLowerCased.contains(constraint)) {
        int firstIndex = childLowerCased.indexOf(constraint);
        int lastIndex = firstIndex + constraint.length();
        Spannable spannedString = new SpannableString(child);
        spannedString.setSpan(
            new ForegroundColorSpan(ViewUtils.parseColor(highlightColor)),
            firstIndex, lastIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannedString);
      } else {
        tv.setText(child);
      }
    }

    // Selected
    final ImageView selectedImageView = ViewUtils.viewById(lnr, R.id.selected);
    ImageFetcher.getAsyncImageView(context, imgSelectedUrl, selectedImageView);

    return lnr;
  }

  @Override public int getChildrenCount(int groupPosition) {
    return categoriesList.get(groupPosition).getSubCategoriesList().size();
  }

  @Override public String getGroup(int groupPosition) {
    return categoriesList.get(groupPosition).getName();
  }

  @Override public int getGroupCount() {
    return categoriesList.size();
  }

  @Override public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    final LayoutInflater mInflater = LayoutInflater.from(context);
    final LinearLayout groupLayout =
        (LinearLayout) mInflater.inflate(R.layout.expandable_listitem_sample_text, parent, false);
    final LinearLayout ll = ViewUtils.viewById(groupLayout, R.id.listItem);
    if (direction == View.LAYOUT_DIRECTION_RTL) {
      ll.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }
    final ImageView indicator = ViewUtils.viewById(groupLayout, R.id.imageView);
    // The indicator image follows the expanded state the list passes in, so it switches whenever
    // the group is redrawn after expanding or collapsing.
    if (!isExpanded) {
      ImageFetcher.getAsyncImageViewDrawable(context, closedImageUrl, indicator);
    } else {
      ImageFetcher.getAsyncImageViewDrawable(context, openedImageUrl, indicator);
    }
    indicator.setVisibility(View.VISIBLE);
    final TextView tv = ViewUtils.viewById(groupLayout, R.id.text);
    tv.setTextColor(ViewUtils.parseColor(textColor));
    tv.setPadding(viewUtils.dpToPx(paddingLeft), -1, viewUtils.dpToPx(paddingRight), -1);
    // The text gets a fixed pixel height from categoryHeight, while its width wraps the text.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, categoryHeight);
    tv.setLayoutParams(lp);
    final String group = getGroup(groupPosition);
    tv.setText(group);

    return groupLayout;
  }

  /**
   * Ids are plain positions, so they change whenever filtering moves groups or children, and are
   * not stable.
   */
  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * filter must not be null, because toLowerCase is called on it before any check. An empty string
   * restores every group.
   */
  public void filterData(String filter) {
    constraint = filter.toLowerCase();
    // Clearing the working list is safe because it never shares storage with
    // originalCategoriesList.
    categoriesList.clear();

    if (TextUtils.isEmpty(constraint)) {
      categoriesList.addAll(originalCategoriesList);
    } else {
      for (Category category : originalCategoriesList) {
        List<String> subCategoriesList = category.getSubCategoriesList();
        List<String> newList = new ArrayList<>();
        for (String subCategoryName : subCategoriesList) {
          // A sub-category is kept when its lowercased name contains the filter. Failing that, it
          // is kept when it equals, case-sensitively, the synonym mapped to the whole filter.
          // Example: with the synonym "sedan" mapped to "Cars", the filter "Sedan" lowercases to
          // "sedan" and keeps "Cars", even though "cars" does not contain "sedan".
          if (subCategoryName.toLowerCase().contains(constraint)) {
            newList.add(subCategoryName);
          } else if (synonymsMap != null) {
            String synonymValue = synonymsMap.get(constraint);
            if (synonymValue != null && subCategoryName.equals(synonymValue)) {
              newList.add(subCategoryName);
            }
          }
        }
        // Groups left with no matching children are dropped. Kept groups hold new lists, so the
        // master lists are never trimmed. Group positions, and with them the group ids, shift
        // under filtering.
        if (!newList.isEmpty()) {
          Category newCategory = new Category(category.getName(), newList);
          categoriesList.add(newCategory);
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Plain holder that pairs a group name with its child names; the getter returns the stored list
   * itself.
   */
  private class Category {
    private final String name;
    private final List<String> subCategories;

    public Category(String name, List<String> subCategories) {
      this.name = name;
      this.subCategories = subCategories;
    }

    public List<String> getSubCategoriesList() {
      return subCategories;
    }

    public String getName() {
      return name;
    }
  }
}
