/*
 * Shared Compose pieces that screens assemble: headers and titles, person rows with avatars, tags,
 * buttons, bordered panels, empty states, the logo wordmark, a cropped banner image and a text
 * field with voice input. None of them holds state of its own. Each one draws the values it is
 * given and passes clicks or text edits back to the caller through lambdas, so the caller owns all
 * state.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import kr.evberix.app.R
import kr.evberix.app.domain.Person

/**
 * The text button appears only when action is non-null. The default onAction does nothing, so a
 * caller that passes action without onAction gets a button with no effect.
 */
@Composable fun Section(title: String, action: String? = null, onAction: () -> Unit = {}) { Row(Modifier.fillMaxWidth().padding(top=26.dp,bottom=10.dp),verticalAlignment=Alignment.CenterVertically){Text(title,Modifier.weight(1f),style=MaterialTheme.typography.titleMedium);if(action!=null)TextButton(onAction){Text(action,color=AccentInk)}}}
/**
 * A subtitle that is empty or only whitespace is left out, so the title gets no extra 8dp gap
 * below it.
 */
@Composable fun PageTitle(title:String,subtitle:String=""){Text(title,style=MaterialTheme.typography.headlineLarge); if(subtitle.isNotBlank())Text(subtitle,color=Muted,style=MaterialTheme.typography.bodyMedium,modifier=Modifier.padding(top=8.dp))}
/**
 * The circle shows the last two characters of the name. "Kim" shows "im", a one-character name
 * shows that character, and an empty name leaves the circle blank.
 */
@Composable fun Avatar(person:Person,size:androidx.compose.ui.unit.Dp=48.dp) = Box(Modifier.size(size).background(Color(0xFF303030),CircleShape),contentAlignment=Alignment.Center){Text(person.name.takeLast(2),color=Color.White,style=MaterialTheme.typography.titleMedium)}
/**
 * Blank organization or role values are dropped before the join, so no stray " · " appears. For
 * example, a blank organization with role "Lead" gives just "Lead". The divider sits outside the
 * clickable Row, so it does not react to taps.
 */
@Composable fun PersonRow(person:Person,onClick:()->Unit){Row(Modifier.fillMaxWidth().clickable(onClick=onClick).padding(vertical=15.dp),horizontalArrangement=Arrangement.spacedBy(13.dp),verticalAlignment=Alignment.CenterVertically){Avatar(person);Column(Modifier.weight(1f)){Text(person.name,fontWeight=FontWeight.Medium);Text(listOf(person.organization,person.role).filter{!it.isBlank()}.joinToString(" · "),color=Muted,style=MaterialTheme.typography.bodySmall);if(person.context.isNotBlank())Text(person.context,color=Muted,style=MaterialTheme.typography.bodySmall)};Icon(Icons.Outlined.ChevronRight,null,Modifier.size(19.dp),tint=Muted)};HorizontalDivider(color=Line)}
/**
 * The warm flag switches both the background and the text colour, so the two always change as a
 * pair.
 */
@Composable fun Tag(text:String,warm:Boolean=false)=Surface(color=if(warm)AccentSoft else Color(0xFFDDE0E4),shape=RoundedCornerShape(7.dp)){Text(text,Modifier.padding(horizontal=10.dp,vertical=6.dp),color=if(warm)AccentInk else Muted,style=MaterialTheme.typography.bodySmall)}
/**
 * The 9dp spacer is added only together with the icon, so text-only buttons stay centred without a
 * gap on the left.
 */
@Composable fun PrimaryButton(text:String,icon:ImageVector?=null,enabled:Boolean=true,onClick:()->Unit)=Button(onClick,Modifier.fillMaxWidth().heightIn(min=54.dp),enabled=enabled,shape=RoundedCornerShape(12.dp),contentPadding=PaddingValues(14.dp)){if(icon!=null){Icon(icon,null,Modifier.size(21.dp));Spacer(Modifier.width(9.dp))};Text(text)}
/**
 * Unlike PrimaryButton, this button does not fill the width. Its width comes only from the
 * modifier the caller passes, and the icon is required.
 */
@Composable fun SecondaryButton(text:String,icon:ImageVector,modifier:Modifier=Modifier,onClick:()->Unit)=Button(onClick,modifier.heightIn(min=54.dp),shape=RoundedCornerShape(12.dp),colors=ButtonDefaults.buttonColors(containerColor=Color(0xFF292929),contentColor=Color.White)){Icon(icon,null,Modifier.size(20.dp));Spacer(Modifier.width(8.dp));Text(text)}
/**
 * fillMaxWidth is added after the caller's modifier, so the panel still stretches to full width
 * unless an earlier width constraint limits it.
 */
@Composable fun Panel(modifier: Modifier=Modifier,content:@Composable ColumnScope.()->Unit) = Surface(modifier.fillMaxWidth(),RoundedCornerShape(14.dp),Paper,border=BorderStroke(1.dp,Line)){Column(Modifier.padding(18.dp),verticalArrangement=Arrangement.spacedBy(10.dp),content=content)}
/**
 * The outlined button appears only when action is non-null, following the same rule as Section.
 */
@Composable fun EmptyState(text:String,icon:ImageVector,action:String?=null,onAction:()->Unit={})=Column(Modifier.fillMaxWidth().padding(vertical=30.dp),horizontalAlignment=Alignment.CenterHorizontally,verticalArrangement=Arrangement.spacedBy(12.dp)){Icon(icon,null,Modifier.size(30.dp),tint=Muted);Text(text,color=Muted,style=MaterialTheme.typography.bodyMedium);if(action!=null)OutlinedButton(onAction){Text(action,color=AccentInk)}}
/**
 * The compact flag picks a 60×24dp box instead of 112×38dp.
 */
@Composable fun BrandWordmark(darkBackground: Boolean = false, modifier: Modifier = Modifier, compact: Boolean = false) {
    // On dark backgrounds, clip comes before background so the light fill gets the 5dp rounded
    // corners.
    Box(
        modifier
            .width(if (compact) 60.dp else 112.dp)
            .height(if (compact) 24.dp else 38.dp)
            .then(if (darkBackground) Modifier.clip(RoundedCornerShape(5.dp)).background(Color(0xFFF4F6FA)) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // ContentScale.Fit keeps the logo's aspect ratio inside the fixed box. The extra 4dp side
        // padding applies only on dark backgrounds and keeps the logo off the rounded edges.
        Image(
            painter = painterResource(R.drawable.saix_logo_blue_tip),
            contentDescription = "SAI X",
            modifier = Modifier.fillMaxSize().then(if (darkBackground) Modifier.padding(horizontal = 4.dp) else Modifier),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The height parameter sets only the canvas height, while the width always fills the parent.
 */
@Composable fun ScenicImage(height:androidx.compose.ui.unit.Dp=150.dp){
    // The bitmap is loaded from resources during composition, before the Canvas draws it.
    val image = ImageBitmap.imageResource(R.drawable.design_reference)
    // Crops a fixed region of the reference artwork and stretches it over the canvas.
    Canvas(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(0.dp)).clearAndSetSemantics {}) {
        // The destination size comes from the canvas size in pixels, truncated to whole pixels.
        // Because the source region is not resized to match, the crop is stretched and does not
        // keep its aspect ratio. clearAndSetSemantics with an empty block hides the image from
        // accessibility services.
        drawImage(
            image = image,
            srcOffset = IntOffset(250,264),
            srcSize = IntSize(450,161),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        )
    }
}
/**
 * Multi-line fields start at three lines tall. The voice button receives the field's label.
 * onChange runs only when voiceValue returns a non-null "value", so otherwise the current text
 * stays unchanged.
 */
@Composable fun FormField(value:String,onChange:(String)->Unit,label:String,singleLine:Boolean=true)=OutlinedTextField(value,onChange,Modifier.fillMaxWidth(),label={Text(label)},singleLine=singleLine,minLines=if(singleLine)1 else 3,shape=RoundedCornerShape(12.dp),trailingIcon={VoiceInputButton(label, Modifier, true) { fields -> voiceValue(fields, "value")?.let(onChange) }})
