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

/**
 * Each lambda is created once and shared, so composables receiving it see the same instance on
 * every recomposition. Changing one value changes every call site that uses it.
 */
internal object ComposableSingletons {
    /**
     * The icon has a null contentDescription, so screen readers skip it. It is meant to sit next
     * to text that carries the meaning.
     */
    val lambdaNeg1768085562: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Default.Search,
            contentDescription = null
        )
    }
    val lambda1929614174: @Composable RowScope.() -> Unit = {
        Text("搜索")
    }
    val lambdaNeg1597246105: @Composable () -> Unit = {
        Text("输入中文或英文关键词")
    }
    val lambda1599486657: @Composable () -> Unit = {
        Text("全部")
    }
    /**
     * This icon has a description ("编辑", edit) because it appears without a label and must be
     * announced on its own.
     */
    val lambda758552552: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Edit, "编辑")
    }
    val lambda512566481: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Delete, "删除")
    }
    /**
     * The icon is decorative and the text names the action. The 6.dp spacer keeps the two apart
     * inside the row.
     */
    val lambdaNeg592683178: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            Icons.Default.Add,
            contentDescription = null
        )
        Spacer(Modifier.width(6.dp))
        Text("把当前页加入书签")
    }
    val lambdaNeg941005751: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Edit, "重命名")
    }
    val lambda1708510770: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Default.Delete, "删除")
    }
    /**
     * Same text as the later "保存" lambda, but a separate instance. Editing one leaves the other
     * unchanged.
     */
    val lambda1219112137: @Composable RowScope.() -> Unit = {
        Text("保存")
    }
    val lambda83167691: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val lambdaNeg203628848: @Composable () -> Unit = {
        Text("重命名书签")
    }
    val lambda1904684357: @Composable () -> Unit = {
        Text("纵向滚动")
    }
    val lambdaNeg2120420612: @Composable () -> Unit = {
        Text("横向翻页")
    }
    val lambdaNeg669522224: @Composable RowScope.() -> Unit = {
        Text("自动")
    }
    val lambdaNeg1586793262: @Composable RowScope.() -> Unit = {
        Text("撤销")
    }
    val lambdaNeg745619447: @Composable RowScope.() -> Unit = {
        Text("重做")
    }
    val lambda1484267786: @Composable RowScope.() -> Unit = {
        Text("重置缩放")
    }
    val lambda107955360: @Composable RowScope.() -> Unit = {
        Text("保存")
    }
    /**
     * Uses the theme's error colour so the destructive action stands out from "保存" and "取消".
     */
    val lambda1600646497: @Composable RowScope.() -> Unit = {
        Text("删除标注", color = MaterialTheme.colorScheme.error)
    }
    val lambdaNeg1993462202: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val lambda1187564472: @Composable () -> Unit = {
        Text("笔记")
    }
    val lambdaNeg1311236893: @Composable RowScope.() -> Unit = {
        Text("添加")
    }
    val lambdaNeg449403291: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    val lambdaNeg119682390: @Composable () -> Unit = {
        Text("文本框")
    }
    val lambdaNeg1090313733: @Composable () -> Unit = {
        Text("文字")
    }
}
