/*
 * Three knowledge-base screens, plus Russian and Uzbek label sets for them. KbScreen shows a home
 * page with a search field, popular articles and categories. KbCategoryScreen lists the articles
 * of one category, and KbArticleScreen renders one article's HTML. Each screen collects its view
 * model's data and error flows and shows one of three states: an error box with a retry that calls
 * load(), a skeleton, or the content. Navigation leaves through callbacks that carry a category or
 * article slug, and search runs kbSearch over the already-loaded home index instead of making a
 * request.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.kbSearch

/**
 * Russian labels; articles and views are lambdas that put a count into the label, so articles(5)
 * yields the Russian label with 5 at its end.
 */
val KB_RU = KbS(
    title = "База знаний",
    search = "Поиск по статьям",
    popular = "Популярное",
    categories = "Рубрики",
    articles = { "статей: $it" },
    nothing = "Ничего не нашлось.",
    views = { "просмотров: $it" },
)
/**
 * Uzbek labels with the same keys as KB_RU, chosen by kbFor when the session language is exactly
 * "uz".
 */
val KB_UZ = KbS(
    title = "Bilimlar bazasi",
    search = "Maqolalar bo‘yicha qidiruv",
    popular = "Ommabop",
    categories = "Ruknlar",
    articles = { "maqolalar: $it" },
    nothing = "Hech narsa topilmadi.",
    views = { "ko‘rishlar: $it" },
)

// Uzbek strings for "uz", Russian for everything else.
fun kbFor(lang: String): KbS = if (lang == "uz") KB_UZ else KB_RU

@Composable
fun KbScreen(onBack: () -> Unit, onCategory: (String) -> Unit, onArticle: (String) -> Unit) {
    val strings = LocalStrings.current
    // The language is collected from the session flow, so changing it recomposes the screen and
    // swaps the label set.
    val s = kbFor(App.instance.session.lang.collectAsState().value)
    val vm: KbVM = viewModel()
    val home by vm.home.collectAsState()
    val error by vm.error.collectAsState()
    // rememberSaveable keeps the typed query across configuration changes and process recreation.
    var q by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TopBar(onBack = onBack)
        when {
            // The error box appears only while nothing has loaded; once home is set, a later error
            // is not shown and the loaded lists stay on screen.
            home == null && error != null -> ErrorBox(errorText(error!!, strings)) { vm.load() }
            home == null -> SkScreen()
            else -> Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Ds.s4)
                    .padding(bottom = Ds.s6),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
                val look = LocalLook.current
                // The search field sits inside the hero section, below its title and the
                // look-specific subtitle.
                SectionHero(title = s.title, description = look.kbSub, imageRes = R.drawable.ill_kb) {
                    OutlinedTextField(
                        value = q, onValueChange = { q = it }, singleLine = true,
                        placeholder = { Text(s.search) },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        shape = Ds.rControl, modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = P.bg.copy(alpha = 0.8f),
                            unfocusedContainerColor = P.bg.copy(alpha = 0.6f),
                        ),
                    )
                }
                // The query is trimmed only for this length check: "a" or " a " stays on the home
                // lists, while "ab" switches to search results; kbSearch then receives the
                // untrimmed text.
                if (q.trim().length >= 2) {
                    // Results are recomputed only when the query or the home data changes. The
                    // when above guarantees home is non-null here, and the !! is needed because a
                    // delegated property cannot be smart-cast.
                    val results = remember(q, home) { kbSearch(home!!.index, q) }
                    if (results.isEmpty()) EmptyState(R.drawable.ill_search, look.nothingFound, look.nothingFoundText)
                    else Group {
                        // At most 30 results are shown, each with a subtitle cut to 90 characters;
                        // first marks only the row at index 0.
                        results.take(30).forEachIndexed { i, a ->
                            GroupRow(
                                icon = Icons.AutoMirrored.Filled.Article,
                                title = a.t,
                                subtitle = a.e.take(90),
                                tint = P.muted,
                                iconBg = P.card2,
                                onClick = { onArticle(a.s) },
                                first = i == 0,
                            )
                        }
                    }
                } else {
                    // The popular section, header included, is left out when the list is empty,
                    // whereas the categories header below is always drawn.
                    if (home!!.popular.isNotEmpty()) {
                        SectionHeader(s.popular)
                        Group {
                            home!!.popular.forEachIndexed { i, p ->
                                GroupRow(
                                    icon = Icons.Default.Whatshot,
                                    title = p.title,
                                    subtitle = null,
                                    tint = ownerTint,
                                    iconBg = ownerBg,
                                    onClick = { onArticle(p.slug) },
                                    first = i == 0,
                                )
                            }
                        }
                    }
                    SectionHeader(s.categories)
                    Group {
                        // Each category row shows its article count through the localized articles
                        // label and hands the category slug to onCategory.
                        home!!.categories.forEachIndexed { i, c ->
                            GroupRow(
                                icon = Icons.AutoMirrored.Filled.MenuBook,
                                title = c.title,
                                subtitle = s.articles(c.cnt),
                                onClick = { onCategory(c.slug) },
                                first = i == 0,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun KbCategoryScreen(slug: String, onBack: () -> Unit, onArticle: (String) -> Unit) {
    val strings = LocalStrings.current
    // The key includes the slug, so each category gets its own view model instance; without it,
    // opening a second category would reuse the first one's view model and data.
    val vm: KbCategoryVM = viewModel(key = "kbc-$slug") { KbCategoryVM(slug) }
    val page by vm.page.collectAsState()
    val error by vm.error.collectAsState()
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // The bar title stays empty until the page loads, including while the error box is shown.
        TopBar(title = page?.category?.title ?: "", onBack = onBack)
        when {
            page == null && error != null -> ErrorBox(errorText(error!!, strings)) { vm.load() }
            page == null -> SkScreen()
            else -> Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Ds.s4)
                    .padding(bottom = Ds.s6),
            ) {
                Group {
                    // Blank tag strings become null, so those rows show no subtitle.
                    page!!.articles.forEachIndexed { i, a ->
                        GroupRow(
                            icon = Icons.AutoMirrored.Filled.Article,
                            title = a.title,
                            subtitle = a.tags.ifBlank { null },
                            tint = P.muted,
                            iconBg = P.card2,
                            onClick = { onArticle(a.slug) },
                            first = i == 0,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun KbArticleScreen(slug: String, id: Long? = null, onBack: () -> Unit) {
    val strings = LocalStrings.current
    // The key joins the slug and the id; a null id is interpolated as the text "null", so the same
    // slug with and without an id gives two separate view models.
    val vm: KbArticleVM = viewModel(key = "kba-$slug-$id") { KbArticleVM(slug, id) }
    val article by vm.article.collectAsState()
    val error by vm.error.collectAsState()
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TopBar(onBack = onBack)
        when {
            article == null && error != null -> ErrorBox(errorText(error!!, strings)) { vm.load() }
            // Unlike the other two screens, the loading skeleton here is wrapped in Skeleton.
            article == null -> Skeleton { SkScreen() }
            else -> Column(
                Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Ds.s4)
                    .padding(bottom = Ds.s6),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
                Text(article!!.title, color = P.ink, style = Ds.h1)
                // fromHtml turns the article markup into styled text, and the line height is set
                // to 1.5 times the body font size for long-form reading.
                Text(
                    AnnotatedString.fromHtml(article!!.html),
                    color = P.ink,
                    style = Ds.body.copy(lineHeight = Ds.body.fontSize * 1.5f),
                )
            }
        }
    }
}
