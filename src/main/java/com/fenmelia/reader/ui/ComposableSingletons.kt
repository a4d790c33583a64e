/*
 * Holds each fixed piece of UI content (icons, button labels, titles and field labels) as a
 * composable lambda in one object, so each value is built once, when the object is first used.
 * Callers pass these values into Material 3 slots and get the same lambda instance on every
 * recomposition. Values typed with a RowScope receiver go into slots that lay out their children
 * in a row, such as button content. The other values go into slots that take no receiver.
 */
package com.fenmelia.reader.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    /**
     * A null content description marks the icon as decorative, so screen readers skip it and the
     * element that holds it must carry the label.
     */
    val searchIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Default.Search,
            contentDescription = null
        )
    }
    /**
     * The RowScope receiver lets this lambda be passed straight to a Material 3 Button's content
     * slot.
     */
    val searchButtonText: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }
    val searchPlaceholder: @Composable () -> Unit = {
        Text("输入中文或英文关键词")
    }
    val allFilterLabel: @Composable () -> Unit = {
        Text("全部")
    }
    val editIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Edit, "编辑")
    }
    val deleteIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Delete, "删除")
    }
    /**
     * The icon, a 6 dp gap and the label are placed side by side by the RowScope. The icon has no
     * description because the text already names the action.
     */
    val addBookmarkButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Default.Add,
            contentDescription = null
        )
        Spacer(Modifier.width(6.dp))
        Text("把当前页加入书签")
    }
    val renameIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Edit, "重命名")
    }
    /**
     * This value is separate from deleteIcon even though it shows the same thing, so either one
     * can change without affecting the other.
     */
    val deleteBookmarkIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Delete, "删除")
    }
    val saveText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val renameBookmarkTitle: @Composable () -> Unit = {
        Text("重命名书签")
    }
    val verticalScrollLabel: @Composable () -> Unit = {
        Text("纵向滚动")
    }
    val horizontalPagingLabel: @Composable () -> Unit = {
        Text("横向翻页")
    }
    val autoBrightnessText: @Composable RowScope.() -> Unit = {
        Text("自动")
    }
    val undoText: @Composable RowScope.() -> Unit = {
        Text("撤销")
    }
    val redoText: @Composable RowScope.() -> Unit = {
        Text("重做")
    }
    val resetZoomText: @Composable RowScope.() -> Unit = {
        Text("重置缩放")
    }
    val saveAnnotationText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }
    /**
     * The error color is read from the theme during composition, so it follows theme changes.
     */
    val deleteAnnotationText: @Composable RowScope.() -> Unit = {
        Text("删除标注", color = MaterialTheme.colorScheme.error)
    }
    val cancelAnnotationEditText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val noteTitle: @Composable () -> Unit = {
        Text("笔记")
    }
    val addButtonText: @Composable RowScope.() -> Unit = {
        Text("添加")
    }
    val addDialogCancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val textBoxTitle: @Composable () -> Unit = {
        Text("文本框")
    }
    val textFieldLabel: @Composable () -> Unit = {
        Text("文字")
    }
}
