/*
 * Shows the CORE area: CoreScreen picks a screen for each kind of CoreDoor, passing along one
 * CoreAccess kept for the life of its composition. CorePageScreen puts CoreSection under a fixed
 * top bar in a scrolling column. CoreSection works in two states: before linking it shows a
 * connect row, a spinner or a message; once linked it shows a search row and one row per listed
 * entity contract. CoreEntityDoor finds a contract by id and opens its list, or falls back to the
 * connect rows, placeholders or an error. coreIcon maps symbol names to Material icons, and any
 * unknown name gets a grid.
 */
package work.starlings.android.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Support
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreRules
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkTopBar

/** Renders one CORE door. */
@Composable
fun CoreScreen(door: CoreDoor, navigation: CoreNavigation) {
  val context = androidx.compose.ui.platform.LocalContext.current
  // remember has no keys, so CoreAccess.of runs once per composition of CoreScreen, and every door
  // shown here shares that instance across recompositions.
  val core = androidx.compose.runtime.remember { CoreAccess.of(context) }

  // Page and Search are matched by equality; Entity, Record and New are matched by type, and their
  // fields are passed on to the screen for that door.
  when (door) {
    CoreDoor.Page -> CorePageScreen(core, navigation)
    is CoreDoor.Entity -> CoreEntityDoor(core, door.id, navigation)
    is CoreDoor.Record -> CoreRecordScreen(core, door.entity, door.id, door.title, navigation)
    is CoreDoor.New -> CoreNewRecordScreen(core, door, navigation)
    CoreDoor.Search -> CoreSearchScreen(core, navigation)
  }
}

/** `CorePage` — the root door: connect, then search and every data area. */
@Composable
private fun CorePageScreen(core: CoreAccess, navigation: CoreNavigation) {
  Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
    // navigation.back is passed as the top bar's tap handler, so pressing back pops this door.
    WorkTopBar(stringResource(R.string.core_title), stringResource(R.string.back), navigation.back)

    // Only this inner column scrolls, so the top bar stays put; the padding comes after
    // verticalScroll, so it scrolls with the rows.
    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 24.dp),
    ) {
      CoreSection(core, navigation)
    }
  }
}

/**
 * The core rows — shared by the `CORE` door and by each entity door while
 * core is not yet linked.
 */
@Composable
internal fun CoreSection(core: CoreAccess, navigation: CoreNavigation, scope: CoroutineScope = rememberCoroutineScope()) {
  val colors = Starlings.colors
  // Keyed on the linked flag, the effect runs when the section first appears already linked and
  // again each time the flag changes; the check inside skips the refresh when the flag has just
  // turned false.
  LaunchedEffect(core.isLinked()) {
    if (core.isLinked()) core.refreshIfNeeded()
  }
  // Reading the flag once keeps every branch below in step for this pass.
  val linked = core.isLinked()

  WorkSection {
    if (linked) {
      WorkSidebarRow(
        icon = Icons.Filled.Search,
        text = stringResource(R.string.core_search),
        subtitle = stringResource(R.string.core_search_subtitle),
        onTap = { navigation.push(CoreDoor.Search) },
      )
      // Rows follow the order of core.entities, and a divider comes before each one, which
      // separates the first entity from the search row.
      for (contract in core.entities) {
        WorkDivider()
        // A null count means no count is known yet, so the subtitle falls back to the contract's
        // access level.
        val count = core.recordCounts[contract.id]
        val subtitle = when {
          // For example, a count of 3 picks the plural form for 3, with the number formatted by
          // CoreRules.count.
          count != null -> pluralStringResource(R.plurals.core_entries, count, CoreRules.count(count))
          contract.canUpdate -> stringResource(R.string.core_read_and_edit)
          else -> stringResource(R.string.core_read_only)
        }
        // Tapping pushes an Entity door holding only the id, and CoreEntityDoor resolves that id
        // to a contract again when it opens.
        WorkSidebarRow(
          icon = coreIcon(contract.icon),
          text = contract.pluralLabel,
          subtitle = subtitle,
          onTap = { navigation.push(CoreDoor.Entity(contract.id)) },
        )
      }
      // Placeholders appear only while nothing is listed and a load is running; once one entity
      // arrives, real rows replace them.
      if (core.entities.isEmpty() && core.isLoading) WorkPlaceholderRows()
      // When linked, an error always shows as a notice under any rows already listed.
      core.errorMessage?.let { WorkErrorNotice(it) }
    } else {
      // While a link is running, the spinner takes the place of the connect row.
      if (core.isLinking) {
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
          CircularProgressIndicator(
            Modifier.size(20.dp),
            color = colors.secondary,
            strokeWidth = 2.dp,
          )
        }
      } else {
        // The link call runs in the caller's scope, so it is cancelled only when the page holding
        // the section leaves the screen; an entity door, which swaps the section out once linked,
        // passes its own, so the contract load goes on. While isLinking is true the spinner
        // replaces this row, so a second tap cannot start another link.
        WorkActionRow(stringResource(R.string.core_connect), onTap = { scope.launch { core.link() } })
      }
      // This message is shown in both the spinner state and the idle state.
      core.errorMessage?.let {
        // When the account is the missing piece, show the message as a plain footnote
        // rather than as an error notice.
        if (core.needsCoreAccount) {
          Text(
            it,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = StarlingsType.footnote,
            color = colors.secondary,
          )
        } else {
          WorkErrorNotice(it)
        }
      }
    }
  }
}

/** One data area, by id. Falls back to the connect path if CORE is not linked and not listed. */
@Composable
private fun CoreEntityDoor(core: CoreAccess, id: String, navigation: CoreNavigation) {
  // The scope belongs to this door's composition, so it outlives the CoreSection composed inside
  // the fallback below.
  val scope = rememberCoroutineScope()
  // Listed entities are checked first; a contract from core.contract is used only if canList is
  // true, so a known contract that cannot be listed leads to the fallback.
  val contract: CoreEntityContract? =
    core.entities.firstOrNull { it.id == id }
      ?: core.contract(id)?.takeIf { it.canList }

  if (contract != null) {
    CoreEntityListScreen(core, contract, navigation)
    // Returning here means the fallback column is never composed alongside the list screen.
    return
  }

  Column(Modifier.fillMaxSize().background(Starlings.colors.canvas)) {
    WorkTopBar(stringResource(R.string.core_title), stringResource(R.string.back), navigation.back)
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
      // Order matters: if not linked, show the connect rows; if linked but contracts are still
      // loading and none are known, show placeholders; otherwise show an error.
      when {
        !core.isLinked() -> CoreSection(core, navigation, scope)
        // This checks core.contracts, not core.entities, so placeholders show only while no
        // contract at all is known.
        core.isLoading && core.contracts.isEmpty() -> WorkSection { WorkPlaceholderRows() }
        else -> WorkSection {
          // With no error message set, an id that is linked and loaded but not found shows the
          // not-listed text.
          WorkErrorNotice(core.errorMessage ?: stringResource(R.string.core_not_listed))
        }
      }
    }
  }
}

/** Maps an icon symbol to a Material icon. Unknown symbols fall back to a grid. */
internal fun coreIcon(symbol: String): ImageVector =
  when (symbol) {
    "envelope" -> Icons.Filled.Email
    "folder" -> Icons.Filled.Folder
    "person" -> Icons.Filled.Person
    "arrow.triangle.branch" -> Icons.Filled.AccountTree
    "shield" -> Icons.Filled.Shield
    "target" -> Icons.Filled.TrackChanges
    "rectangle.on.rectangle" -> Icons.Filled.ViewCarousel
    "building.2" -> Icons.Filled.Business
    "calendar" -> Icons.Filled.Event
    "checkmark.square" -> Icons.Filled.CheckBox
    "flag" -> Icons.Filled.Flag
    "globe" -> Icons.Filled.Public
    "phone" -> Icons.Filled.Phone
    "radar" -> Icons.Filled.Radar
    "person.2" -> Icons.Filled.People
    "bubble.left.and.bubble.right" -> Icons.AutoMirrored.Filled.Chat
    "doc.text" -> Icons.Filled.Description
    "receipt" -> Icons.Filled.Receipt
    "shippingbox" -> Icons.Filled.Inventory2
    "lifepreserver" -> Icons.Filled.Support
    "chart.line.uptrend.xyaxis" -> Icons.AutoMirrored.Filled.TrendingUp
    "note.text" -> Icons.Filled.EditNote
    "square.stack.3d.up" -> Icons.Filled.Layers
    else -> Icons.Filled.GridView
  }
