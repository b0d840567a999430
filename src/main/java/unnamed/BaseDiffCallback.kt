/*
 * Two items are the same when their names are equal, including when both names are null, and their
 * contents match when every field is equal.
 */
package unnamed

import androidx.recyclerview.widget.DiffUtil
import com.quareto.battery_alarm.model.entity.PokemonInfo

/** The same item when the names match; the same contents when every field matches. */
open class BaseDiffCallback : DiffUtil.ItemCallback<PokemonInfo>() {
    override fun areItemsTheSame(oldItem: PokemonInfo, newItem: PokemonInfo) = oldItem.name == newItem.name

    override fun areContentsTheSame(oldItem: PokemonInfo, newItem: PokemonInfo) = oldItem == newItem
}
